/*
 * Plain holder for one hearing device's side, binaural group, Bluetooth name, product identifiers,
 * cross type and serial number.
 */
package com.brataza.hab.galvemex.model

import com.brataza.hab.galvemex.enums.DeviceSideKt

class HearingDeviceKT(
    var side: DeviceSideKt?,
    var binauralGroupId: Long?,
    var bluetoothName: String?,
    var productId: String?,
    var distributor: String?,
    var crosType: String?,
    var serialNumber: String?) {

}
