/*
 * Suspends the calling coroutine until an ObserverToken's unregister callback fires, then resumes
 * it, so unregistration is awaited without blocking a thread.
 */
package com.brataza.hab.galvemex.internals.extensions

import com.galvemex.mobilesdk.common.ObserverToken
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Helper to unregister an ObserverToken without blocking.
 */
internal suspend fun ObserverToken.unregisterSafely() {
    suspendCancellableCoroutine<Unit> { cont ->
        this.unregister { cont.resume(Unit) }
    }
}
