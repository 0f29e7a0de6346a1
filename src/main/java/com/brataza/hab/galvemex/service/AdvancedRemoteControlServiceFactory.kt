/*
 * Supplies the advanced remote control SDK service for one hearing system, fetching it again
 * through the shared SDK object each time it is invoked.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.internals.extensions.matchPairedDevices
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions.Companion.matchPairedDevices
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService

/**
 * Implementing Function0 lets an instance be passed wherever a () -> AdvancedRemoteControlService
 * is expected, and the hearing system is fixed at construction.
 */
internal class AdvancedRemoteControlServiceFactory(private val hearingSystem: HearingSystemKT):
    Function0<AdvancedRemoteControlService> {
    /**
     * Looks the service up again on every call, through the basic remote control service of the
     * matched devices.
     */
    override operator fun invoke(): AdvancedRemoteControlService {
        return GalvemexMobile.shared.getBasicRemoteControlService(
            hearingSystem.matchPairedDevices()).advancedRemoteControlService
    }
}
