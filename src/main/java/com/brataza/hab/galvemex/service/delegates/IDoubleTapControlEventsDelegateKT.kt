package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new DoubleTapControl state change has occurred.
 */
interface IDoubleTapControlEventsDelegateKT : IEventsDelegateKT {

    /**
     * One call carries left and right data; either side may be null.
     */
    fun onStateChanged(newTapControlInfoKT: DoubleTapControlInfoKT?)
}
