package com.brataza.hab.galvemex.service.models

/**
 * This class represents advanced speech optimization info for the right and left hearing instrument
 */
class AdvancedSpeechOptimizationInfoKT {

    /**
     * Both sides start null and stay so unless passed in or assigned later.
     */
    var leftData: AdvancedSpeechOptimizationDataKT? = null
    var rightData: AdvancedSpeechOptimizationDataKT? = null

    constructor() {}

    constructor(leftData: AdvancedSpeechOptimizationDataKT?, rightData: AdvancedSpeechOptimizationDataKT?) {
        this.leftData = leftData
        this.rightData = rightData
    }

}
