/*
 * Exposes the activator's advanced remote-control service as read-write properties that store
 * nothing themselves, so every read and write goes straight to the activator.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService

internal class AdvancedRemoteControlServiceAccessor(private val activator: SdkServiceActivator) {
    var value: AdvancedRemoteControlService?
        get() = activator.advancedRemoteControlService
        set(value) {
            activator.advancedRemoteControlService = value
        }

    /**
     * Aliases value: writing either property changes what the other returns.
     */
    var serviceObj
        get() = activator.advancedRemoteControlService
        set(value) {
            activator.advancedRemoteControlService = value
        }
}
