package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.StreamingVolumeInfoKT
import com.brataza.hab.galvemex.service.models.StreamingVolumeRangeInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Streaming Volume LevelInofo is present and needs to be handled.
 */

interface IStreamingVolumeEventsDelegateKT: IEventsDelegateKT {
    /**
     * Levels and their allowed range come through separate callbacks, and implementers must handle
     * both of them.
     */
    fun onLevelChanged(newLevelInfo: StreamingVolumeInfoKT?)
    fun onRangeChanged(newRangeInfo: StreamingVolumeRangeInfoKT?)
}
