/*
 * Holds two nullable flags: may reconnection polling start, must it stop.
 */
package com.brataza.hab.galvemex.internals.model

internal class ArbitrationResultInternal(
    var canStartReconnectionPolling: Boolean? = null,
    var mustStopReconnectionPolling: Boolean? = null
)
