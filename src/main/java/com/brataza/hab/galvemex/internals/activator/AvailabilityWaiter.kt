/*
 * Registers an availability listener on the activator's basic service, then unregisters that
 * listener when the given deferred completes, however it completes.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.common.ObserverToken
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

internal class AvailabilityWaiter(
    private val availabilityObserver: Ref.ObjectRef<ObserverToken>,
    private val activator: SdkServiceActivator,
) {
    // Completes the deferred once the advanced service becomes available and drops the observer afterwards.
    suspend operator fun invoke(deferred: CompletableDeferred<Boolean>) {
        // Throws NullPointerException if the activator has no basic service yet.
        val basic = activator.basicRemoteControlService!!
        // The token goes into a shared ref so that ObserverCleanup reads the stored token when it
        // runs.
        availabilityObserver.element =
            basic.advancedRemoteControlServiceAvailable.register(
                AvailabilityListener(activator, deferred),
            )
        // This handler is added after the token is stored; if the deferred is already complete, it
        // runs at once.
        deferred.invokeOnCompletion(ObserverCleanup(availabilityObserver))
    }
}
