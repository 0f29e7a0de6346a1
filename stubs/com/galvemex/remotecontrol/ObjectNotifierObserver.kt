// Stand-in for the SDK's object change observer, which the SDK hands to the object observer adapter.
package com.galvemex.remotecontrol

interface ObjectNotifierObserver {
    fun onObjectChanged(device: Device, objectMessages: ArrayList<ObjectMessage>)
}
