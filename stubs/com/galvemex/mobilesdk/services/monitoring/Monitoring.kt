// Stand-in for the hearing-aid SDK's monitoring service (com.galvemex.mobilesdk.services.monitoring),
// which no registry serves: battery levels and wearing time of the simulated aids.
package com.galvemex.mobilesdk.services.monitoring

import com.galvemex.mobilesdk.common.Observable
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.DeviceFeatureState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.common.SimulatedService
import com.galvemex.mobilesdk.services.common.SimulatedState
import com.galvemex.mobilesdk.simulation.SimulatedHearingAid
import java.util.Date

data class WearingTime(val lastResetDate: Date, val secondsSinceLastReset: Int)

/** Per-device states of one feature, and whether each device supports it. */
open class DeviceFeature<V>(
    private val service: SimulatedService,
    private val read: (SimulatedHearingAid) -> V,
    private val supported: (SimulatedHearingAid) -> Boolean
) : SimulatedState {
    val states = Observable(service.perDevice(read))
    val featureStates = Observable(readFeatureStates())

    private fun readFeatureStates() =
        service.perDevice { if (supported(it)) DeviceFeatureState.SUPPORTED else DeviceFeatureState.NOT_SUPPORTED }

    override fun refresh() {
        states.update(service.perDevice(read))
        featureStates.update(readFeatureStates())
    }
}

class WearingTimeFeature(private val service: SimulatedService) :
    DeviceFeature<WearingTime>(service, { WearingTime(it.lastReset, it.wearingSeconds) }, { true }) {
    init {
        // Feature-state observers hear of a new wearing time too, and read it anew.
        states.register { featureStates.tell() }
    }

    fun read(onResult: (AsyncResult<Map<PairedDevice, WearingTime>, SMError>) -> Unit) {
        if (service.serviceState.value != ServiceState.RUNNING) {
            onResult(AsyncResult.Failure(SMError.InvalidRequest("Service is not running")))
        } else {
            onResult(AsyncResult.Success(service.perDevice { WearingTime(it.lastReset, it.wearingSeconds) }))
        }
    }
}

class MonitoringService(pairedDevices: Set<PairedDevice>) : SimulatedService(pairedDevices) {
    val batteryStateDeviceFeature = state(DeviceFeature(this, { it.batteryLevel }, { it.batterySupported }))
    val wearingTime = state(WearingTimeFeature(this))
}
