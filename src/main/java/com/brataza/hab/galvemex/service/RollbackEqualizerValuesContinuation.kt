package com.brataza.hab.galvemex.service

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RollbackEqualizerValuesContinuation(
    private val equalizerService: EqualizerServiceKT,
    completion: Continuation<Any?>?
) :
    ContinuationImpl(completion) {
    public var result: Any? = null
    public var label: Int = 0
    public override fun invokeSuspend(`$result`: Any?): Any? {
        result = `$result`
        // Sets the sign bit of label, keeping the low bits, then re-enters rollbackEqualizerValues
        // with this continuation.
        label = label.or(Int.MIN_VALUE)
        return equalizerService.rollbackEqualizerValues(null, this)
    }
}
