package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.EqualizerInfoKT
import com.brataza.hab.galvemex.service.models.EqualizerRangeInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Equalizer level info is present and needs to be handled.
 */

interface IEqualizerEventsDelegateKT : IEventsDelegateKT {
    /**
     * Level and range changes come through separate callbacks, each with its own model type.
     */
    fun onLevelChanged(newLevelInfo: EqualizerInfoKT?)
    fun onRangeChanged(newRangeInfo: EqualizerRangeInfoKT?)
}
