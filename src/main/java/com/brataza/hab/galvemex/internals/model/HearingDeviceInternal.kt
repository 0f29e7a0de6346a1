/*
 * Pairs a discovered device and a paired device for one hearing device, and both start null.
 */
package com.brataza.hab.galvemex.internals.model

import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.discovery.DiscoveredDevice

internal class HearingDeviceInternal(
    var discoveredDevice: DiscoveredDevice? = null,
    var pairedDevice: PairedDevice? = null
) {

    /**
     * Sets the field and returns this same instance rather than a new one, so calls can chain;
     * passing null clears the field.
     */
    fun withDiscoveredDevice(discoveredDevice: DiscoveredDevice?): HearingDeviceInternal {
        this.discoveredDevice = discoveredDevice
        return this
    }

    fun withPairedDevice(pairedDevice: PairedDevice?): HearingDeviceInternal {
        this.pairedDevice = pairedDevice
        return this
    }
}
