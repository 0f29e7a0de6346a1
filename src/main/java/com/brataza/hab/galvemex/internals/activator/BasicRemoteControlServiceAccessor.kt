package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService

/**
 * This class is used to access the service field to clean up
 */
internal class BasicRemoteControlServiceAccessor(private val receiver: SdkServiceActivator) {
    /**
     * Reads and writes go straight to the activator's field, so clearing it here clears it there.
     */
    var serviceObj
        get() = receiver.basicRemoteControlService
        set(value) {
            receiver.basicRemoteControlService = value
        }
}
