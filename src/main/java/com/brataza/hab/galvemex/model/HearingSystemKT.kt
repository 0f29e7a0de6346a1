/*
 * Pairs optional left and right devices with the expected and the current system type.
 */
package com.brataza.hab.galvemex.model

import com.brataza.hab.galvemex.enums.SystemTypeKT

class HearingSystemKT(
    val leftDevice: HearingDeviceKT?,
    val rightDevice: HearingDeviceKT?,
    val expectedSystemType: SystemTypeKT,
    val currentSystemType: SystemTypeKT
) {
}
