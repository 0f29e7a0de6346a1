package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.galvemex.mobilesdk.services.common.ServiceState
import kotlinx.coroutines.CompletableDeferred

internal class ServiceStateObserver(
    private val stateToReach: ServiceState,
    private val serviceActivationCompletable: CompletableDeferred<Boolean>,
) : (ServiceState) -> Unit {
    override fun invoke(state: ServiceState) {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            SdkServiceActivator::class.java.name,
            "new service state is: $state, expected is: $stateToReach",
            null,
        )
        // Only the awaited state completes with true; other states are just logged and leave the
        // deferred pending. Repeated calls with that state are no-ops.
        if (state == stateToReach) {
            serviceActivationCompletable.complete(true)
        }
    }
}
