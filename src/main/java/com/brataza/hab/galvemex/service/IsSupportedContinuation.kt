package com.brataza.hab.galvemex.service

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class IsSupportedContinuation(
    private val equalizerService: EqualizerServiceKT,
    completion: Continuation<Any?>?
) :
    ContinuationImpl(completion) {
    public var result: Any? = null
    public var label: Int = 0
    public override fun invokeSuspend(`$result`: Any?): Any? {
        result = `$result`
        // Sets the sign bit of label, keeping its low bits, then re-enters isSupported with this
        // continuation.
        label = label.or(Int.MIN_VALUE)
        return equalizerService.isSupported(null, this)
    }
}
