/*
 * Groups a left and a right hearing device, and either may be absent.
 */
package com.brataza.hab.galvemex.internals.model

internal class HearingSystemInternal(
    var leftDevice: HearingDeviceInternal? = null,
    var rightDevice: HearingDeviceInternal? = null
)
