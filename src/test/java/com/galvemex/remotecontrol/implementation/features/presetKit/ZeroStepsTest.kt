/*
 * Tests that each check is true only when its own modifier has no steps: true for empty levels and
 * for levels with just that modifier at zero, and false once it has three.
 */
package com.galvemex.remotecontrol.implementation.features.presetKit

import com.galvemex.remotecontrol.ModifierLevels
import com.galvemex.remotecontrol.ModifierSteps
import com.galvemex.remotecontrol.Modifiers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ZeroStepsTest {
    @Test
    fun eachCheckIsTrueOnlyWhenItsModifierHasNoSteps() {
        val checks = mapOf<Modifiers, List<(ModifierLevels) -> () -> Boolean>>(
            Modifiers.VC_VOLUME to listOf(::VcVolumeZeroSteps17, ::VcVolumeZeroSteps20, ::VcVolumeZeroSteps25),
            Modifiers.CROS_BALANCE to listOf(::CrosBalanceZeroSteps31),
            Modifiers.PROGRESSIVE_LEVELS to listOf { levels -> ProgressiveLevelsZeroBoth28(levels, levels) }
        )
        for ((modifier, modifierChecks) in checks) for (check in modifierChecks) {
            // For CROS_BALANCE, for example, CROS_BALANCE gets 0 steps and every other modifier
            // gets 3, so a check that reads the wrong modifier fails.
            val othersOnly = Modifiers.entries.associateWith { ModifierSteps(if (it == modifier) 0 else 3) }
            assertTrue(check(ModifierLevels(emptyMap()))())
            assertTrue(check(ModifierLevels(othersOnly))())
            assertFalse(check(ModifierLevels(mapOf(modifier to ModifierSteps(3))))())
        }
        val rightOnly = ModifierLevels(mapOf(Modifiers.PROGRESSIVE_LEVELS to ModifierSteps(2)))
        // A null first argument does not make the check true while the second has 2 steps, but two
        // nulls do.
        assertFalse(ProgressiveLevelsZeroBoth28(null, rightOnly)())
        assertTrue(ProgressiveLevelsZeroBoth28(null, null)())
    }
}
