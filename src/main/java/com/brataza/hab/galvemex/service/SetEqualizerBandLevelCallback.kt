/*
 * Turns the result of a set-equalizer-band-level request into the outcome of a CompletableDeferred
 * that the caller awaits. Success completes it with true, and failure completes it exceptionally
 * with an exception built from the service type and the failure result. Each outcome is logged at
 * debug level first.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import kotlinx.coroutines.CompletableDeferred

/**
 * The equalizer service is held only to read its serviceType for the failure exception.
 */
internal class SetEqualizerBandLevelCallback(private val completable: CompletableDeferred<Boolean>, private val equalizerService: EqualizerServiceKT):
    Function1<AsyncResult<Unit, SMError>, Unit> {
    override operator fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        when (asyncResult) {
            is AsyncResult.Success -> {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    EqualizerServiceKT::class.java.name,
                    "setEqualizerBandLevel exited with success",
                    null
                )
                completable.complete(true)
            }
            is AsyncResult.Failure<*> -> {
                // Only the error's description is logged; the whole result goes to the factory.
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,EqualizerServiceKT::class.java.name,
                    "setEqualizerBandLevel exited with " + asyncResult.error.description,
                    null
                )
                // A deferred that is already completed ignores this call, so a second callback
                // changes nothing.
                completable.completeExceptionally(
                    HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                        equalizerService.serviceType,
                        asyncResult
                    )
                )
            }
        }
    }
}
