/*
 * Wraps the equalizer info query as a suspend function value, so it can be passed wherever a
 * function of the paired-device set is expected while the service does the work.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.service.models.EqualizerInfoKT
import com.galvemex.mobilesdk.services.common.PairedDevice

/**
 * Suspend function over the paired devices that forwards straight to getInfoInternal.
 */
internal class GetEqualizerInfoAction(private val equalizerService: EqualizerServiceKT):
    suspend (Set<PairedDevice>) -> EqualizerInfoKT {
    override suspend operator fun invoke(pairedDevices: Set<PairedDevice>): EqualizerInfoKT {
        return equalizerService.getInfoInternal(pairedDevices)
    }
}
