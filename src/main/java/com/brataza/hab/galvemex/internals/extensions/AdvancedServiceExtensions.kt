package com.brataza.hab.galvemex.internals.extensions

import com.brataza.hab.galvemex.enums.DirectionalityTypeKT
import com.brataza.hab.galvemex.enums.LoudSoundIntensityKT
import kotlin.math.roundToInt

/**
 * Maps SDK continuous values to the closest enum case based on evenly spaced step values.
 */
internal class AdvancedServiceExtensions {
    companion object {

        /**
         * Uses the number of Loud Sound Intensity cases to generate the same number of evenly spaced steps
         * between min and max, rounded to one decimal.
         */
        fun generateLoudSoundIntensitySteps(
            min: Double,
            max: Double,
        ): Map<LoudSoundIntensityKT, Double> {
            val allCases = LoudSoundIntensityKT.entries
            val count = allCases.size

            // With one case or none, count - 1 would be zero in the step division, so an empty map
            // is returned.
            if (count <= 1) {
                return emptyMap()
            }

            // using the total range between min and max defined by loud sound cases
            val totalRange = max - min

            // computes the distance between two consecutive values
            val centreStep = totalRange / (count - 1)

            // generates the steps with the total number of cases
            val result = mutableMapOf<LoudSoundIntensityKT, Double>()
            for (i in allCases.indices) {
                // offsets the min value by the centre step distance for each case
                val value = min + i * centreStep
                // Rounds to one decimal, e.g. 0.3333 * 10 = 3.333, which rounds to 3 and gives
                // 0.3.
                result[allCases[i]] = (value * 10).roundToInt() / 10.0
            }

            return result
        }

        fun closestLoudSoundIntensityCase(
            value: Double,
            min: Double,
            max: Double,
        ): LoudSoundIntensityKT {
            // Steps are rebuilt from min and max on every call.
            val stepsMap = generateLoudSoundIntensitySteps(min, max)

            // Built in entries order, so an index here is the same as an index into
            // LoudSoundIntensityKT.entries.
            val doubleValues = LoudSoundIntensityKT.entries.mapNotNull { stepsMap[it] }

            // Bounds are checked before the nearest-step search, so out-of-range values map to the
            // fixed end cases whatever the rounded steps are.
            return when {
                // if given value smaller or equal to min, we know it should be the minimum case
                value <= min -> LoudSoundIntensityKT.decreaseLoudSoundsMaximum

                // if given value bigger or equal to max, we know it should be the max case
                value >= max -> LoudSoundIntensityKT.increaseSoftSoundsMaximum

                // for any other case inside the min/max range,
                // it finds the index of the nearest value's step and returns the resulting enum
                else -> {
                    // On a tie, minByOrNull keeps the first (lower) index. The fallback case is
                    // used only when the steps map is empty.
                    doubleValues.indices.minByOrNull {
                        kotlin.math.abs(doubleValues[it] - value)
                    }?.let { LoudSoundIntensityKT.entries[it] } ?: LoudSoundIntensityKT.balanced
                }
            }
        }

        /**
         * Generates evenly spaced directionality steps between min and max, rounded to one decimal.
         */
        fun generateDirectionalitySteps(
            min: Double,
            max: Double,
        ): Map<DirectionalityTypeKT, Double> {
            val allCases = DirectionalityTypeKT.entries
            val count = allCases.size

            if (count <= 1) {
                return emptyMap()
            }

            val totalRange = max - min
            val step = totalRange / (count - 1)

            val result = mutableMapOf<DirectionalityTypeKT, Double>()
            for (i in allCases.indices) {
                val value = min + i * step
                result[allCases[i]] = (value * 10).roundToInt() / 10.0
            }

            return result
        }

        /**
         * Maps a continuous directionality value to the closest enum case.
         */
        fun closestDirectionalityCase(
            value: Double,
            min: Double,
            max: Double,
        ): DirectionalityTypeKT {
            val stepsMap = generateDirectionalitySteps(min, max)

            // Built in entries order, so an index here is the same as an index into
            // DirectionalityTypeKT.entries.
            val doubleValues = DirectionalityTypeKT.entries.mapNotNull { stepsMap[it] }

            // Values at or beyond the bounds map straight to Front or Wide without using the
            // steps.
            return when {
                value <= min -> DirectionalityTypeKT.Front
                value >= max -> DirectionalityTypeKT.Wide
                else -> {
                    // On a tie, the lower index wins. Medium is returned only when there are no
                    // steps.
                    doubleValues.indices.minByOrNull {
                        kotlin.math.abs(doubleValues[it] - value)
                    }?.let { DirectionalityTypeKT.entries[it] } ?: DirectionalityTypeKT.Medium
                }
            }
        }
    }
}
