/*
 * Carries the outcome of a left-side tap sensitivity write from the SDK's callback into a
 * CompletableDeferred that the double-tap control service's caller awaits. The SDK invokes this
 * object with an AsyncResult, and the when expression picks the branch. Success logs at debug
 * level and completes with true. Failure logs the error description and completes exceptionally
 * with an exception tagged with the service's type.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Bridges the SDK callback into the awaited deferred. Success yields true, and failure surfaces as
 * an exception rather than as false.
 */
internal class SetSensitivityLeftCallback(
    private val completable: CompletableDeferred<Boolean>,
    private val service: DoubleTapControlServiceKT
) : Function1<AsyncResult<Unit, SMError>, Unit> {
    override operator fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        when (asyncResult) {
            is AsyncResult.Success -> {
                // Logging is skipped when no external logger is set; completion still runs.
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DoubleTapControlServiceKT::class.java.name,
                        "setSensitivityIndividual exited with true", null)
                // Completing with true resumes the awaiting coroutine; any later attempt to
                // complete the same deferred has no effect.
                completable.complete(true)
            }
            is AsyncResult.Failure -> {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, DoubleTapControlServiceKT::class.java.name,
                            asyncResult.error.description, null)
                // The error is logged before completion, so the log entry precedes any caller
                // resumed by this deferred.
                completable.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(service.serviceType, asyncResult))
            }
        }
    }
}
