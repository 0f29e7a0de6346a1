/*
 * Bridges service state callbacks to a coroutine: each reported state is logged, and the shared
 * CompletableDeferred completes with true once a state equal to stateToReach arrives.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.galvemex.mobilesdk.services.common.ServiceState
import kotlinx.coroutines.CompletableDeferred

internal class ServiceStateObserverLambda(val stateToReach: ServiceState, private val serviceActivationCompletable: CompletableDeferred<Boolean>):
    Function1<ServiceState, Unit> {
    override operator fun invoke(state: ServiceState) {
        // The log tag is the activator's class name, and logging is skipped when no external
        // logger is set.
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            SdkServiceActivator::class.java.name,
            "new service state is: $state, expected is: $stateToReach",
            null
        )
        // Completion depends on the awaited state alone; a repeat leaves the deferred already
        // completed with true.
        if (state == stateToReach) {
            // Complete to proceed.
            serviceActivationCompletable.complete(true)
        }
    }
}
