/*
 * Completes a CompletableDeferred from the SDK's result for a right-side tap sensitivity write, so
 * the double-tap control service's caller can await it; unlike the left-side counterpart, it
 * writes nothing to the external logger.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Same mapping as the logging variant, without logging. Success completes with true, and failure
 * completes exceptionally with the service type attached.
 */
internal class SetSensitivityRightCallback(
    private val completable: CompletableDeferred<Boolean>,
    private val service: DoubleTapControlServiceKT
) : Function1<AsyncResult<Unit, SMError>, Unit> {
    override operator fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        when (asyncResult) {
            is AsyncResult.Success -> completable.complete(true)
            is AsyncResult.Failure -> completable.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(service.serviceType, asyncResult))
        }
    }
}
