/*
 * Completion handler that unregisters one fixed observer token and ignores the completion cause.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.common.ObserverToken

internal class ObserverTokenUnregister(private val serviceStateObserverToken: ObserverToken) :
    (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        serviceStateObserverToken.unregister()
    }
}
