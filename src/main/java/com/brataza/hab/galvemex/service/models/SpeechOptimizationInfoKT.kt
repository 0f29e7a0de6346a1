/*
 * Pairs the left and right speech optimization data; either side may be null.
 */
package com.brataza.hab.galvemex.service.models

class SpeechOptimizationInfoKT(

    var leftData: SpeechOptimizationDataKT? = null,

    var rightData: SpeechOptimizationDataKT? = null

) {


}
