/*
 * Contract for types that receive changed object messages in batches and supply the observer to
 * register for them.
 */
package com.galvemex.remotecontrol.interfacemodel.common

import com.galvemex.remotecontrol.ObjectMessage
import com.galvemex.remotecontrol.ObjectNotifierObserver

interface RCObjectObserverAdapter {
    fun onObjectChanged(objectMessages: ArrayList<ObjectMessage>)

    fun getObjectObserver(): ObjectNotifierObserver
}
