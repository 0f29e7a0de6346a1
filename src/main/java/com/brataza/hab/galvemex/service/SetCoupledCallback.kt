/*
 * Turns the SDK's async result of a coupling request into the outcome of a deferred that a caller
 * awaits. A success logs at debug level and completes the deferred with true. A failure logs its
 * error description and completes the deferred exceptionally, with an exception built from the
 * service type and that failure.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import kotlinx.coroutines.CompletableDeferred

internal class SetCoupledCallback(
    private val completable: CompletableDeferred<Boolean>,
    private val volumeService: VolumeServiceKT
) : Function1<AsyncResult<Unit, SMError>, Unit> {
    override fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        if (asyncResult is AsyncResult.Success<*>) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "setCoupled exited with true",
                null
            )
            // Only the first completion of the deferred takes effect; any later call returns false
            // and changes nothing.
            completable.complete(true)
        } else if (asyncResult is AsyncResult.Failure<SMError>) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                asyncResult.error.description,
                null
            )
            completable.completeExceptionally(
                HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                    volumeService.serviceType,
                    asyncResult
                )
            )
        }
    }
}
