package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.services.monitoring.MonitoringService

/**
 * This class is used to access the service field to clean up
 */
internal class MonitoringServiceAccessor(private val receiver: SdkServiceActivator) {
    /**
     * Both get and set go straight to the activator's field, with no copy kept here.
     */
    var serviceObj
        get() = receiver.monitoringService
        set(value) {
            receiver.monitoringService = value
        }
}
