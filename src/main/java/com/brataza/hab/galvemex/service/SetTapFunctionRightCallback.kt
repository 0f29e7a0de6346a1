/*
 * Delivers the SDK's result for a right-side tap-function write into the CompletableDeferred on
 * which the double-tap control service's caller suspends. invoke receives an AsyncResult and
 * branches on its type. Success writes a debug entry and completes the deferred with true. Failure
 * is turned by the exception factory, using the service's type, into the exception the deferred
 * completes with.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Handles the tap-function result the same way as the other tap-function callback. Both log under
 * the service class name, not this class.
 */
internal class SetTapFunctionRightCallback(
    private val completable: CompletableDeferred<Boolean>,
    private val service: DoubleTapControlServiceKT
) : Function1<AsyncResult<Unit, SMError>, Unit> {
    override operator fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        when (asyncResult) {
            is AsyncResult.Success -> {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DoubleTapControlServiceKT::class.java.name,
                        "setTapFunctionIndividual exited with true", null)
                completable.complete(true)
            }
            is AsyncResult.Failure -> {
                // The SDK error description is logged as-is at Error severity before the exception
                // reaches the awaiting caller.
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, DoubleTapControlServiceKT::class.java.name,
                        asyncResult.error.description, null)
                // The awaiting coroutine resumes by throwing this exception, so callers handle
                // failure with try/catch rather than a false result.
                completable.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(service.serviceType, asyncResult))
            }
        }
    }
}
