/*
 * Puts a deadline on a CompletableDeferred that a callback completes, in three forms that differ
 * only in result type. Each call schedules a timer task that fails the deferred with
 * InternalTimeoutCancellationException after timeoutMillis, runs block with the deferred, then
 * awaits it. The timer is cancelled on every exit path.
 */
package com.brataza.hab.galvemex.internals.extensions

import com.brataza.hab.galvemex.internals.exceptions.InternalTimeoutCancellationException
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

suspend fun withDeferredTimeout(timeoutMillis: Long, block: suspend (CompletableDeferred<Unit>) -> Unit) {
    // Each call gets its own Timer, and java.util.Timer rejects a negative timeoutMillis with
    // IllegalArgumentException.
    val timer = Timer()
    val deferred = CompletableDeferred<Unit>()
    try {
        coroutineScope {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // If block has already completed the deferred, the task does nothing.
                    if (!deferred.isCompleted) {
                        deferred.completeExceptionally(
                            InternalTimeoutCancellationException("Operation timed out after $timeoutMillis ms")
                        )
                    }
                }
            }, timeoutMillis)
            // The timeout only fails the deferred and does not interrupt block, so await is
            // reached only after block returns.
            block(deferred)
            // For example, with timeoutMillis = 500, completion at 200 ms returns normally, while
            // no completion by 500 ms makes this throw the timeout exception.
            deferred.await( )
        }
    } finally {
        // Cancelling stops the timer's thread whether the wait succeeded, timed out or block
        // threw.
        timer.cancel()
    }
}

/**
 * This follows the same flow, and a null completion is returned as a valid result.
 */
suspend fun<TResult> withOptionalResultTimeout(timeoutMillis: Long, block: suspend (CompletableDeferred<TResult?>) -> Unit): TResult? {
    val timer = Timer()
    val deferred = CompletableDeferred<TResult?>()
    try {
        return coroutineScope {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (!deferred.isCompleted) {
                        deferred.completeExceptionally(
                            InternalTimeoutCancellationException("Operation timed out after $timeoutMillis ms")
                        )
                    }
                }
            }, timeoutMillis)
            block(deferred)
            deferred.await( )
        }
    } finally {
        timer.cancel()
    }
}

/**
 * This follows the same flow and returns whatever value block completes the deferred with.
 */
suspend fun<TResult> withResultTimeout(timeoutMillis: Long, block: suspend (CompletableDeferred<TResult>) -> Unit): TResult {
    val timer = Timer()
    val deferred = CompletableDeferred<TResult>()
    try {
        return coroutineScope {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (!deferred.isCompleted) {
                        deferred.completeExceptionally(
                            InternalTimeoutCancellationException("Operation timed out after $timeoutMillis ms")
                        )
                    }
                }
            }, timeoutMillis)
            block(deferred)
            deferred.await( )
        }
    } finally {
        timer.cancel()
    }
}
