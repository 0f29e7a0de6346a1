/*
 * Same as BasicRemoteControlFactory: it asks the shared SDK instance for a basic remote-control
 * service for fixed paired devices on every invocation.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService

internal class BasicRemoteControlProvider(private val pairedDevices: Set<PairedDevice>) :
    () -> BasicRemoteControlService {
    override fun invoke(): BasicRemoteControlService =
        GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices)
}
