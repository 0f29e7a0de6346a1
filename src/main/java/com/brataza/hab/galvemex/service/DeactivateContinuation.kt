package com.brataza.hab.galvemex.service

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class DeactivateContinuation(
    private val equalizerService: EqualizerServiceKT,
    completion: Continuation<Any?>?
) :
    ContinuationImpl(completion) {
    public var savedFirst: Any? = null
    public var result: Any? = null
    public var label: Int = 0
    public override fun invokeSuspend(`$result`: Any?): Any? {
        result = `$result`
        label = label.or(Int.MIN_VALUE)
        // Sets the sign bit of label, keeping the low bits, then re-enters deactivate with this
        // continuation.
        return equalizerService.deactivate(null, this)
    }
}
