/*
 * Moves a completion notification onto the handler's thread.
 */
package com.galvemex.remotecontrol.implementation.remotecontrol

import android.os.Handler

import com.galvemex.remotecontrol.CallCompletedCallback

/**
 * Posts onCompleted to the handler when the service call completes.
 */
internal class CallCompletedCallbackImpl(
    private val handler: Handler,
    private val onCompleted: (() -> Unit)?
) : CallCompletedCallback {
    override fun onCallCompleted() {
        // A null onCompleted posts nothing, and the handler is left untouched.
        onCompleted?.let { handler.post(it) }
    }
}
