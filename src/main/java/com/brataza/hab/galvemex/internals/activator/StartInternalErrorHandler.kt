/*
 * Handles an error reported while a service is starting. Until the start deferred is settled, the
 * error fails the activation; after that, it goes to arbitration on a background coroutine so the
 * callback returns at once.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.Service
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class represents the error callback for starting an SDK internal service
 * If the completable is not yet completed, it is completed with an exception; otherwise arbitration begins
 */
internal class StartInternalErrorHandler(
    private val completable: CompletableDeferred<Boolean>,
    private val serviceType: SdkServiceType,
    private val service: Service
) : (SMError) -> Unit {

    override fun invoke(error: SMError) {

        // A deferred that is not yet completed means the caller is still waiting on activation, so
        // this error becomes that activation's failure.
        if (!completable.isCompleted) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                SdkServiceActivator::class.java.name,
                error.description,
                null
            )
            completable.completeExceptionally(
                ServiceActivationFailed("${error.description} (${error.severity})")
            )
        } else {
            // A later error can no longer reach the caller, so it goes to arbitration instead,
            // which is a suspend call and needs its own scope.
            CoroutineScope(Dispatchers.Default).launch {
                StartInternalErrorArbitration(serviceType, service, error).invoke()
            }
        }
    }
}
