/*
 * Holds one side's cros balance value with its min and max bounds and a step index, all nullable
 * and null after the empty constructor.
 */
package com.brataza.hab.galvemex.service.models

/**
 * This class represents cros balance level info for one side
 */
class CrosBalanceDataKT {

    var balance: Double? = null
    var min: Double? = null
    var max: Double? = null
    var normalizeIndex: Int? = null
        

    constructor() {

    }

    constructor(balance: Double?, min: Double?, max: Double?, normalizeIndex: Int?) {
        this.balance = balance
        this.min = min
        this.max = max
        this.normalizeIndex = normalizeIndex
    }

    /**
     * Prints normalizeIndex under the label steps.
     */
    override fun toString(): String {
        return "CrosBalanceDataKT(balance=$balance, min=$min, max=$max, steps:$normalizeIndex)"
    }
}
