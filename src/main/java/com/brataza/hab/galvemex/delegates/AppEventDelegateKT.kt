/*
 * Abstract callbacks for connection lost, connection resumed and generic app events.
 */
package com.brataza.hab.galvemex.delegates

abstract class AppEventDelegateKT {
    abstract fun onConnectionLost()
    abstract fun onConnectionResumed()
    abstract fun onGenericEvent()
}
