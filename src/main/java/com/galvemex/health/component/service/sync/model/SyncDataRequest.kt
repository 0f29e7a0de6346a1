/*
 * Holds the inputs for one device sync: a size limit, the device, its data service, the last read
 * sequence number and enabled features, which default to -1 and empty.
 */
package com.galvemex.health.component.service.sync.model

import com.galvemex.health.device.service.DeviceDataService
import com.galvemex.health.features.internal.HealthFeature
import com.galvemex.health.model.DeviceInfo

internal data class SyncDataRequest(
    val maxRequestSize: Int,
    val device: DeviceInfo,
    val service: DeviceDataService,
    val lastReadSeqNo: Int = -1,
    val healthFeatures: Set<HealthFeature> = emptySet()
) {
	val serialNumber: String
        get() = device.serialNumber

	/**
	 * Gives false for every feature when no set was passed, since the default set is empty.
	 */
	fun hasFeature(feature: HealthFeature): Boolean = healthFeatures.contains(feature)
}
