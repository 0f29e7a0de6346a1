package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.CallControlInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new CallControl state change has occured.
 */
interface ICallControlEventsDelegateKT : IEventsDelegateKT {
    /**
     * One call carries both sides; each side's data and state may be null.
     */
    fun onStateChanged(newCallControlInfoKT: CallControlInfoKT?)
}
