/*
 * Forwards every per-side range of doubles it receives, unchanged, to the volume service's
 * internal range handler, and keeps no state of its own.
 */
package com.brataza.hab.galvemex.service

import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.SideRelatedPair

internal class RangeChangedCallback(
    private val volumeService: VolumeServiceKT
) : (SideRelatedPair<Range<Double>>) -> Unit {
    override fun invoke(range: SideRelatedPair<Range<Double>>) {
        volumeService.handleRangeChangedInternal(range)
    }
}
