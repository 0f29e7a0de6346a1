/*
 * Produces a basic remote-control service for a fixed set of paired devices from the shared SDK
 * instance. It asks the SDK again on every invocation.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService

internal class BasicRemoteControlFactory(private val pairedDevices: Set<PairedDevice>) :
    () -> BasicRemoteControlService {
    override fun invoke(): BasicRemoteControlService =
        GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices)
}
