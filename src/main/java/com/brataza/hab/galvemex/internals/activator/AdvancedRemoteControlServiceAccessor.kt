package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService

/**
 * Reads and writes pass straight to the activator's field; nothing is cached here.
 */
internal class AdvancedRemoteControlServiceAccessor(private val activator: SdkServiceActivator) {
    var value: AdvancedRemoteControlService?
        get() = activator.advancedRemoteControlService
        set(value) {
            activator.advancedRemoteControlService = value
        }
}
