/*
 * Gives a minimum level, a maximum level and a step count for each of the four noise-reduction
 * kinds.
 */
package com.brataza.hab.galvemex.service.models

/**
 * Twelve nullable fields, three for each kind, matching the four level fields of
 * SpeechOptimizationDataKT; all default to null.
 */
class SpeechOptimizationRangeDataKT(
    var minMachineNoiseReductionLevel: Double? = null,
    var maxMachineNoiseReductionLevel: Double? = null,
    var machineNoiseReductionSteps: Int? = null,
    var minSpeechNoiseReductionLevel: Double? = null,
    var maxSpeechNoiseReductionLevel: Double? = null,
    var speechNoiseReductionSteps: Int? = null,
    var minWindNoiseReductionLevel: Double? = null,
    var maxWindNoiseReductionLevel: Double? = null,
    var windNoiseReductionSteps: Int? = null,
    var minImpulseNoiseReductionLevel: Double? = null,
    var maxImpulseNoiseReductionLevel: Double? = null,
    var impulseNoiseReductionSteps: Int? = null,
)
{

}
