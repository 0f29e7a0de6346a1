/*
 * Completion handler that unregisters whatever token the shared ref holds when it runs. It ignores
 * the cause.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.common.ObserverToken
import kotlin.jvm.internal.Ref

/**
 * A null token is skipped.
 */
internal class ObserverCleanup(private val availabilityObserver: Ref.ObjectRef<ObserverToken>) :
    (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        availabilityObserver.element?.unregister()
    }
}
