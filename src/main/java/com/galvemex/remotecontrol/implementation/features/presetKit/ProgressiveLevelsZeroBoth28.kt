/*
 * Returns true only when neither side has PROGRESSIVE_LEVELS steps. A null side or a missing entry
 * counts as zero, so two null sides give true.
 */
package com.galvemex.remotecontrol.implementation.features.presetKit

import com.galvemex.remotecontrol.ModifierLevels
import com.galvemex.remotecontrol.Modifiers

// For validating that both progressive levels are zero
internal class ProgressiveLevelsZeroBoth28(
    private val leftModifiers: ModifierLevels?,
    private val rightModifiers: ModifierLevels?
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val leftNumSteps = leftModifiers?.data?.get(Modifiers.PROGRESSIVE_LEVELS)?.numSteps ?: 0
        // Returns false as soon as the left side has steps, without reading the right.
        if (leftNumSteps != 0) return false

        val rightNumSteps = rightModifiers?.data?.get(Modifiers.PROGRESSIVE_LEVELS)?.numSteps ?: 0
        if (rightNumSteps != 0) return false
        return true
    }
}
