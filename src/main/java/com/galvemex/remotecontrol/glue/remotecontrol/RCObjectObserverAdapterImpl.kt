/*
 * Attaches a fixed Device to an ObjectNotifierObserver, so each batch of object-change messages
 * received through the adapter interface is forwarded together with that device.
 */
package com.galvemex.remotecontrol.glue.remotecontrol

import com.galvemex.remotecontrol.Device
import com.galvemex.remotecontrol.ObjectMessage
import com.galvemex.remotecontrol.ObjectNotifierObserver
import com.galvemex.remotecontrol.interfacemodel.common.RCObjectObserverAdapter

class RCObjectObserverAdapterImpl(
    private val device: Device,
    private val objectObserver: ObjectNotifierObserver,
): RCObjectObserverAdapter {

    override fun onObjectChanged(objectMessages: ArrayList<ObjectMessage>) {
        // The device given at construction accompanies every forwarded batch, and the message list
        // is handed over as received.
        getObjectObserver().onObjectChanged(this.device, objectMessages)
    }

    override fun getObjectObserver(): ObjectNotifierObserver {
        return objectObserver
    }
}
