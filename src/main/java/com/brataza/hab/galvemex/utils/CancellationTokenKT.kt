/*
 * A one-shot cancel flag whose registered callbacks run once when cancelled; callbacks registered
 * after cancellation run immediately on the registering thread.
 */
package com.brataza.hab.galvemex.utils

import java.util.concurrent.atomic.AtomicBoolean

class CancellationTokenKT {
    private val isCancelled = AtomicBoolean(false)
    private val callbacks = mutableListOf<() -> Unit>()

    fun register(callback: () -> Unit) {
        // Fast path without taking the lock once cancellation has already happened.
        if (isCancelled.get()) {
            callback()
            return
        }
        synchronized(callbacks) {
            // Re-check under the lock so a concurrent cancel() cannot miss this callback
            if (isCancelled.get()) {
                callback()
            } else {
                callbacks.add(callback)
            }
        }
    }

    fun cancel() {
        // compareAndSet lets only the first cancel() run the callbacks; later calls do nothing.
        if (isCancelled.compareAndSet(false, true)) {
            synchronized(callbacks) {
                callbacks.forEach { it() }
                callbacks.clear()
            }
        }
    }
}
