package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.AdvancedSpeechOptimizationInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Advanced Speech Optimization level info is present and needs to be handled.
 */
interface IAdvancedSpeechOptimizationEventsDelegateKT: IEventsDelegateKT {

    /**
     * One object carries both sides; either side's data may be null, so check each.
     */
    fun onLevelChanged(newLevelInfo: AdvancedSpeechOptimizationInfoKT?)
}
