/*
 * Adapts the SDK's asynchronous set-individual result for the right side into a
 * CompletableDeferred that a coroutine awaits. On Success it logs at debug level and completes the
 * deferred with true. On Failure it logs the SDK error's description and completes exceptionally
 * with an exception derived from the volume service's type, so the waiting caller gets an
 * exception rather than false.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Turns the right individual-set result into the deferred's outcome: true on success, or an
 * exception for this service's type on failure.
 */
internal class SetIndividualRightCallback(
    private val completable: CompletableDeferred<Boolean>,
    private val volumeService: VolumeServiceKT
) : Function1<AsyncResult<Unit, SMError>, Unit> {
    override fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        if (asyncResult is AsyncResult.Success<*>) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "setIndividual exited with true",
                null
            )
            // The value is always true; a failed call never completes with false, so callers learn
            // of failure only by catching.
            completable.complete(true)
        } else if (asyncResult is AsyncResult.Failure<SMError>) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                asyncResult.error.description,
                null
            )
            // The error description is logged before the deferred fails, so the SDK's reason is
            // recorded.
            completable.completeExceptionally(
                HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(volumeService.serviceType, asyncResult)
            )
        }
    }
}
