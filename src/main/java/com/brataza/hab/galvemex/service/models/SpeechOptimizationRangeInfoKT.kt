/*
 * Holds speech optimization range limits for the left and right sides, each independent and
 * nullable.
 */
package com.brataza.hab.galvemex.service.models

class SpeechOptimizationRangeInfoKT(
    var leftData: SpeechOptimizationRangeDataKT? = null,
    var rightData: SpeechOptimizationRangeDataKT? = null
)
{

}
