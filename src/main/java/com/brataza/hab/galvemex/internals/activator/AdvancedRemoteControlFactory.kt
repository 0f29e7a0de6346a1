/*
 * Supplies the advanced remote-control service by reading it from the activator's basic service on
 * each call, so that basic service must be set first.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService

internal class AdvancedRemoteControlFactory(private val activator: SdkServiceActivator) :
    () -> AdvancedRemoteControlService {
    /**
     * Throws NullPointerException while the activator's basic service is null.
     */
    override fun invoke(): AdvancedRemoteControlService =
        activator.basicRemoteControlService!!.advancedRemoteControlService
}
