/*
 * Produces a health service for fixed paired devices from the shared SDK instance, asking again on
 * each invocation.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.health.HealthService

internal class HealthServiceFactory(private val pairedDevices: Set<PairedDevice>) :
    () -> HealthService {
    override fun invoke(): HealthService = GalvemexMobile.shared.getHealthService(pairedDevices)
}
