/*
 * Produces a monitoring service for a fixed set of paired devices from the shared SDK instance. It
 * asks again on every invocation.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.monitoring.MonitoringService

internal class MonitoringServiceFactory(private val pairedDevices: Set<PairedDevice>) :
    () -> MonitoringService {
    override fun invoke(): MonitoringService =
        GalvemexMobile.shared.getMonitoringService(pairedDevices)
}
