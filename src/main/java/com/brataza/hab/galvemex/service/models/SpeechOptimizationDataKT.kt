/*
 * Speech optimization state for four noise-reduction kinds: machine, speech, wind and impulse.
 */
package com.brataza.hab.galvemex.service.models

/**
 * Each kind has its own nullable supported flag and nullable level, and the two are set
 * independently.
 */
class SpeechOptimizationDataKT(

    var isMachineNoiseReductionSupported: Boolean? = null,

    var isSpeechNoiseReductionSupported: Boolean? = null,

    var isWindNoiseReductionSupported: Boolean? = null,

    var isImpulseNoiseReductionSupported: Boolean? = null,

    var machineNoiseReductionLevel: Double? = null,

    var speechNoiseReductionLevel: Double? = null,

    var windNoiseReductionLevel: Double? = null,

    var impulseNoiseReductionLevel: Double? = null

) {


}
