/*
 * Callback that completes the deferred with true once it is told the advanced service is
 * available.
 */
package com.brataza.hab.galvemex.internals.activator

import kotlinx.coroutines.CompletableDeferred

internal class AvailabilityListener(
    private val activator: SdkServiceActivator,
    private val completable: CompletableDeferred<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(advancedServiceAvailable: Boolean) {
        // A false report is ignored and leaves the deferred pending.
        if (advancedServiceAvailable) {
            completable.complete(true)
        }
    }
}
