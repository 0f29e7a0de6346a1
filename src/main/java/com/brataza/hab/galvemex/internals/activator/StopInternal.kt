/*
 * Sends a stop request to an SDK service and reports the outcome through a CompletableDeferred the
 * caller supplies, not through a return value. A service already STOPPED or STOPPING completes the
 * deferred with true at once, and no request is sent. Otherwise the stop callback decides the
 * result. A success whose state already reads STOPPED completes the deferred right away. A success
 * with any other state, or an InvalidRequest failure whose description says the service is already
 * stopping or stopped, is passed to observeStatusChange with STOPPED as the target state. Every
 * other failure completes the deferred exceptionally with a ServiceActivationFailed built from the
 * error's description, class and severity.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.Service
import com.galvemex.mobilesdk.services.common.ServiceState

import kotlinx.coroutines.CompletableDeferred

internal fun SdkServiceActivator.stopInternal(service: Service, deferred: CompletableDeferred<Boolean>) {
    if ((service.serviceState.value != ServiceState.STOPPED) && (service.serviceState.value != ServiceState.STOPPING)) {
        // The result arrives only through this callback, so the caller must await the deferred
        // rather than rely on this function returning.
        service.stop {
            when (it) {
                is AsyncResult.Success -> {
                    if (service.serviceState.value == ServiceState.STOPPED) {
                        deferred.complete(true)
                        return@stop
                    }

                    // Success doesn't guarantee that "service is effectively stopped"
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Debug,
                        SdkServiceActivator::class.java.name,
                        "the service stop request is completed with success. Waiting for the stopped state.",
                        null
                    )

                    observeStatusChange(service, deferred, ServiceState.STOPPED)
                }

                is AsyncResult.Failure -> {
                    if (it.error is SMError.InvalidRequest) {
                        val invalidRequest = it.error as SMError.InvalidRequest
                        // The match is word-bounded and case-insensitive: "Service is already
                        // stopped" matches, while "already running" or "alreadystopped" does not.
                        val regx = "\\balready\\b.*\\b(stopping|stopped)\\b"
                        val rex = Regex(regx, RegexOption.IGNORE_CASE)
                        // Only this wording turns an InvalidRequest into a wait for STOPPED
                        // instead of an error.
                        if (rex.containsMatchIn(invalidRequest.description)) {
                            GalvemexImplementationKT.externalLogger?.log(
                                LogSeverityKT.Debug,
                                SdkServiceActivator::class.java.name,
                                "stopInternal exited with already STOPPED state (reason: ${invalidRequest.reason})",
                                null
                            )

                            // Success state when the service is already stopping or stopped
                            observeStatusChange(service, deferred, ServiceState.STOPPED)
                        } else {
                            deferred.completeExceptionally(ServiceActivationFailed("${it.error.description} - ${it.error::class} (${it.error.severity})"))
                        }
                    } else {
                        // Errors other than InvalidRequest fail at once, and their text is not
                        // inspected.
                        deferred.completeExceptionally(ServiceActivationFailed("${it.error.description} - ${it.error::class} (${it.error.severity})"))
                    }
                }
            }
        }
    } else {
        deferred.complete(true)
    }
}
