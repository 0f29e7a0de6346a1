/*
 * Holds one side's loud sound intensity for advanced speech optimization; the empty constructor
 * leaves it balanced.
 */
package com.brataza.hab.galvemex.service.models

import com.brataza.hab.galvemex.enums.LoudSoundIntensityKT

class AdvancedSpeechOptimizationDataKT {

    var loudSoundIntensity = LoudSoundIntensityKT.balanced

    constructor() {}

    constructor(loudSoundIntensity: LoudSoundIntensityKT){
        this.loudSoundIntensity = loudSoundIntensity
    }

}
