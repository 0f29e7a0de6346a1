/*
 * Connects the SDK's asynchronous result for a left-side tap-function write with the
 * CompletableDeferred awaited by the double-tap control service's caller. The SDK calls invoke
 * with an AsyncResult. Success is logged at debug level and completes the deferred with true,
 * while Failure logs the SDK error's description at error level before failing the deferred.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Adapts the SDK callback for a tap-function write. The deferred receives true on success, or an
 * exception built from the service type and the failure.
 */
internal class SetTapFunctionLeftCallback(
    private val completable: CompletableDeferred<Boolean>,
    private val service: DoubleTapControlServiceKT
) : Function1<AsyncResult<Unit, SMError>, Unit> {
    override operator fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        when (asyncResult) {
            is AsyncResult.Success -> {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DoubleTapControlServiceKT::class.java.name,
                        "setTapFunctionIndividual exited with true", null)
                // Only the success branch produces a value, so the awaiting caller receives true
                // or an exception, never false.
                completable.complete(true)
            }
            is AsyncResult.Failure -> {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, DoubleTapControlServiceKT::class.java.name,
                        asyncResult.error.description, null)
                // If the deferred has already completed, this call has no effect.
                completable.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(service.serviceType, asyncResult))
            }
        }
    }
}
