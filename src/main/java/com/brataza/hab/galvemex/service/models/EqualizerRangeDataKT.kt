/*
 * Describes the allowed values for bass, middle and treble as a minimum, a maximum and a step
 * count per band.
 */
package com.brataza.hab.galvemex.service.models

/**
 * All nine fields are nullable and default to null.
 */
class EqualizerRangeDataKT(
    var minBassLevel: Double? = null,
    var maxBassLevel: Double? = null,
    var bassSteps: Int? = null,
    var minMiddleLevel: Double? = null,
    var maxMiddleLevel: Double? = null,
    var middleSteps: Int? = null,
    var minTrebleLevel: Double? = null,
    var maxTrebleLevel: Double? = null,
    var trebleSteps: Int? = null,
)
{

}
