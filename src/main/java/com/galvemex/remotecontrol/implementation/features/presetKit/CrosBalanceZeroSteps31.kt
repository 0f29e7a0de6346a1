package com.galvemex.remotecontrol.implementation.features.presetKit

import com.galvemex.remotecontrol.ModifierLevels
import com.galvemex.remotecontrol.Modifiers

// For validating that the CROS balance has no steps
internal class CrosBalanceZeroSteps31(
    private val combinedModifiers: ModifierLevels
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        // A missing CROS_BALANCE entry counts as zero steps, so this returns true.
        val numSteps = combinedModifiers.data[Modifiers.CROS_BALANCE]?.numSteps ?: 0
        return numSteps == 0
    }
}
