/*
 * Packages the equalizer range query as a suspend function of the paired-device set, so code that
 * runs any such action can run it; the service computes the ranges.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.service.models.EqualizerRangeInfoKT
import com.galvemex.mobilesdk.services.common.PairedDevice

/**
 * Suspend function over the paired devices that forwards straight to getRangesInternal, adding
 * nothing.
 */
internal class GetEqualizerRangesAction(private val equalizerService: EqualizerServiceKT):
    suspend (Set<PairedDevice>) -> EqualizerRangeInfoKT {
    override suspend operator fun invoke(pairedDevices: Set<PairedDevice>): EqualizerRangeInfoKT {
        return equalizerService.getRangesInternal(pairedDevices)
    }
}
