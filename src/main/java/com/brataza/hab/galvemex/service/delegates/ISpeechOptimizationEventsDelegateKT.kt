package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationInfoKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationRangeInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Speech Optimization LevelInfo is present and needs to be handled.
 */
interface ISpeechOptimizationEventsDelegateKT: IEventsDelegateKT {

    /**
     * Level updates and range updates are delivered separately, and every implementer must handle
     * both callbacks.
     */
    fun onLevelChanged(newLevelInfo: SpeechOptimizationInfoKT?)
    fun onRangeChanged(newRangeInfo: SpeechOptimizationRangeInfoKT?)

}
