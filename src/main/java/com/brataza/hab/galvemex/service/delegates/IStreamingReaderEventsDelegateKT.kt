package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.StreamingInfoKT

/**
 * This interface is used to subscribe to event when SourceInfo is changed
 */
interface IStreamingReaderEventsDelegateKT: IEventsDelegateKT {

    /**
     * The interface gives no default body, so implementers must handle this.
     */
    fun onSourceInfoChanged(newSourceInfo: StreamingInfoKT?)
}
