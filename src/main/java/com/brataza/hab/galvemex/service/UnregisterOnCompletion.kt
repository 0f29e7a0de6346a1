/*
 * Holds a service-state observer token and releases it when invoked with a completion cause; its
 * shape matches a coroutine completion handler.
 */
package com.brataza.hab.galvemex.service

import com.galvemex.mobilesdk.common.ObserverToken

internal class UnregisterOnCompletion(val serviceStateObserverToken: ObserverToken):
    Function1<Throwable?, Unit> {
    /**
     * Unregisters for any cause, null included, not only on error.
     */
    override operator fun invoke(cause: Throwable?) {
        serviceStateObserverToken.unregister()
    }
}
