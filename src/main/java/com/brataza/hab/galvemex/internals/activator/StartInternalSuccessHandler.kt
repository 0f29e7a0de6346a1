/*
 * Handles the result of a service start request. On success, the start deferred is settled only
 * once the service reports RUNNING; otherwise the activator is asked to wait for that state. On
 * failure, the deferred fails with the error text and severity. Whatever the outcome, the result
 * is then passed to arbitration on a background coroutine.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.Service
import com.galvemex.mobilesdk.services.common.ServiceState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class represents the result callback for starting an SDK internal service
 * On success, the completable is completed; on failure, it is completed exceptionally
 * If service state is different from running the callback observeStatusChange is called
 * In both cases arbitration begins
 */
internal class StartInternalSuccessHandler(
    private val service: Service,
    private val completable: CompletableDeferred<Boolean>,
    private val activator: SdkServiceActivator,
    private val serviceType: SdkServiceType
) : (AsyncResult<Unit, SMError>) -> Unit {

    override fun invoke(asyncResult: AsyncResult<Unit, SMError>) {
        when (asyncResult) {
            is AsyncResult.Success -> {
                // A successful request does not mean the service is already running, so the state
                // is checked before success is reported.
                if (service.serviceState.value == ServiceState.RUNNING) {
                    completable.complete(true)
                } else {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Debug,
                        SdkServiceActivator::class.java.name,
                        "the service start request is completed with success. Waiting for the running state.",
                        null
                    )
                    // The deferred is passed on with the target state and stays unsettled here.
                    activator.observeStatusChange(service, completable, ServiceState.RUNNING)
                }
            }

            is AsyncResult.Failure -> {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Error,
                    SdkServiceActivator::class.java.name,
                    asyncResult.error.description,
                    null
                )
                // The exception message puts the severity in parentheses after the description, so
                // callers awaiting the deferred see both.
                completable.completeExceptionally(
                    ServiceActivationFailed("${asyncResult.error.description} (${asyncResult.error.severity})")
                )
            }
        }

        // Arbitration runs for both outcomes. It is launched in a new Default-dispatcher scope
        // because this callback is not a suspend function.
        CoroutineScope(Dispatchers.Default).launch {
            StartInternalSuccessArbitration(
                serviceType = serviceType,
                service = service,
                asyncResult = asyncResult
            ).invoke()
        }
    }
}
