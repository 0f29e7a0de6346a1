/*
 * Five steps from the largest loud-sound decrease to the largest soft-sound increase, balanced in
 * the middle.
 */
package com.brataza.hab.galvemex.enums

enum class LoudSoundIntensityKT {
    decreaseLoudSoundsMaximum,
    decreaseLoudSoundsModerate,
    balanced,
    increaseSoftSoundsModerate,
    increaseSoftSoundsMaximum
}
