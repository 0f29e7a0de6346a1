/*
 * Stores handlers and runs them in subscription order on each dispatch.
 */
package com.galvemex.remotecontrol.interfacemodel.common

import java.util.concurrent.CopyOnWriteArrayList

/**
 * An event that can happen any number of times; each dispatch runs every subscribed handler.
 */
class RecurringEvent<T> {
    /**
     * Copy-on-write lets a handler subscribe during a dispatch without an exception; the new
     * handler runs from the next dispatch onward.
     */
    private val handlers = CopyOnWriteArrayList<() -> Unit>()

    fun subscribe(handler: () -> Unit) {
        handlers += handler
    }

    fun dispatch() {
        handlers.forEach { it() }
    }
}
