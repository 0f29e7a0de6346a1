/*
 * Returns true when the combined modifier levels have no VC_VOLUME steps. A missing VC_VOLUME
 * entry counts as zero, so it also returns true.
 */
package com.galvemex.remotecontrol.implementation.features.presetKit

import com.galvemex.remotecontrol.ModifierLevels
import com.galvemex.remotecontrol.Modifiers

// For validating no volume control
internal class VcVolumeZeroSteps25(
    private val combinedModifiers: ModifierLevels
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val numSteps = combinedModifiers.data[Modifiers.VC_VOLUME]?.numSteps ?: 0
        return numSteps == 0
    }
}
