package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService

/**
 * This class is used to access the service field to clean up
 */
internal class AdvancedRemoteControlServiceAccessor(private val receiver: SdkServiceActivator) {
    /**
     * Reads and writes pass directly through to the activator's field, so setting null here clears
     * the activator's reference.
     */
    var serviceObj
        get() = receiver.advancedRemoteControlService
        set(value) {
            receiver.advancedRemoteControlService = value
        }
}
