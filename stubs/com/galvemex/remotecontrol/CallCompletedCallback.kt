// Stand-in for the SDK's completion callback, which its asynchronous service calls run when they complete.
package com.galvemex.remotecontrol

interface CallCompletedCallback {
    fun onCallCompleted()
}
