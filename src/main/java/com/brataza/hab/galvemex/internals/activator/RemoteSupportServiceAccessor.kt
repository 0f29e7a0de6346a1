package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.services.remotesupport.RemoteSupportService

/**
 * This class is used to access the service field to clean up
 */
internal class RemoteSupportServiceAccessor(private val receiver: SdkServiceActivator) {
    /**
     * Reads and writes go straight to the activator's field, so clearing it here clears it there.
     */
    var serviceObj
        get() = receiver.remoteSupportService
        set(value) {
            receiver.remoteSupportService = value
        }
}
