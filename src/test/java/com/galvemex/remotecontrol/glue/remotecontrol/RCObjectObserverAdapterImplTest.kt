/*
 * Checks that the adapter passes each change on to its observer, together with the device it was
 * built with.
 */
package com.galvemex.remotecontrol.glue.remotecontrol

import com.galvemex.remotecontrol.Device
import com.galvemex.remotecontrol.ObjectMessage
import com.galvemex.remotecontrol.ObjectNotifierObserver
import org.junit.Assert.assertEquals
import org.junit.Test

class RCObjectObserverAdapterImplTest {
    @Test
    fun handsEachChangeToItsObserverWithItsDevice() {
        val device = object : Device {}
        val received = mutableListOf<Pair<Device, ArrayList<ObjectMessage>>>()
        val observer = object : ObjectNotifierObserver {
            override fun onObjectChanged(device: Device, objectMessages: ArrayList<ObjectMessage>) {
                received += device to objectMessages
            }
        }
        val messages = arrayListOf<ObjectMessage>(object : ObjectMessage {})

        // The adapter's callback takes only the messages and adds the stored device itself.
        RCObjectObserverAdapterImpl(device, observer).onObjectChanged(messages)

        // The same device and the same list instance arrive exactly once.
        assertEquals(listOf(device to messages), received)
    }
}
