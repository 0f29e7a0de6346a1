package com.brataza.hab.galvemex.service.models

/**
 * This class represents current battery info for the right and left hearing instrument
 */
class BatteryInfoKT {

    /**
     * Both sides start null with the no-argument constructor; null-check each.
     */
    var leftData: BatteryDataKT? = null
    var rightData: BatteryDataKT? = null

    constructor() {}

    constructor(leftData: BatteryDataKT?, rightData: BatteryDataKT?) {
        this.leftData = leftData
        this.rightData = rightData
    }
}
