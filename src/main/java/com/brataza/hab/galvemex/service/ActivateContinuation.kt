package com.brataza.hab.galvemex.service

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ActivateContinuation(
    private val equalizerService: EqualizerServiceKT,
    completion: Continuation<Any?>?
) :
    ContinuationImpl(completion) {
    public var savedFirst: Any? = null
    public var savedSecond: Any? = null
    public var result: Any? = null
    public var label: Int = 0
    public override fun invokeSuspend(`$result`: Any?): Any? {
        result = `$result`
        // Sets the sign bit of label and keeps its low bits, then re-enters activate with this
        // continuation.
        label = label.or(Int.MIN_VALUE)
        return equalizerService.activate(null, this)
    }
}
