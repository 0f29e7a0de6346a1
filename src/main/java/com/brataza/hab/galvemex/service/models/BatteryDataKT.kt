/*
 * Holds one hearing instrument's battery state: whether a level is available, the battery type and
 * the percentage, with every field null after the empty constructor.
 */
package com.brataza.hab.galvemex.service.models

class BatteryDataKT {

    var isLevelAvailable: Boolean? = null
    var batteryTypeKT: BatteryTypeKT? = null
    var levelPercentage: Int? = null

    constructor()

    constructor(isLevelAvailable: Boolean?, batteryTypeKT: BatteryTypeKT?, levelPercentage: Int?){
        this.isLevelAvailable = isLevelAvailable
        this.batteryTypeKT = batteryTypeKT
        this.levelPercentage = levelPercentage
    }
}
