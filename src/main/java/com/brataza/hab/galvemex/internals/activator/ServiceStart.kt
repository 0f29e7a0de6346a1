/*
 * Starts one SDK service, passing a result handler and an error handler that share one deferred,
 * so the caller can await whether activation succeeded.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.enums.SdkServiceType
import com.galvemex.mobilesdk.services.common.Service
import kotlinx.coroutines.CompletableDeferred

/**
 * This class sets up the service starting lifecycle and success and error callbacks
 */
internal class ServiceStart(
    private val service: Service,
    private val activator: SdkServiceActivator,
    private val serviceType: SdkServiceType
) {
    /**
     * Both handlers get this deferred; the first to complete it decides what the awaiting caller
     * sees.
     */
    fun invoke(deferred: CompletableDeferred<Boolean>) {
        service.start(
            StartInternalSuccessHandler(
                service = service,
                completable = deferred,
                activator = activator,
                serviceType = serviceType
            ),
            StartInternalErrorHandler(deferred, serviceType, service)
        )
    }
}
