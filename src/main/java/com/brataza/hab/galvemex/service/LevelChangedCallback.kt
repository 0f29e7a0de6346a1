/*
 * A function object that hands each per-side level pair straight to the volume service's internal
 * level handler.
 */
package com.brataza.hab.galvemex.service

import com.galvemex.mobilesdk.common.SideRelatedPair

internal class LevelChangedCallback(
    private val volumeService: VolumeServiceKT
) : (SideRelatedPair<Double>) -> Unit {
    override fun invoke(level: SideRelatedPair<Double>) {
        volumeService.handleLevelChangedInternal(level)
    }
}
