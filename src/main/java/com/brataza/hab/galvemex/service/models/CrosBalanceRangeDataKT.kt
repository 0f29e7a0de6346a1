package com.brataza.hab.galvemex.service.models

/**
 * This class represents Cros balance range info for one side.
 */
class CrosBalanceRangeDataKT {

    var minLevel: Double? = null
    var maxLevel: Double? = null
    /**
     * All three start null; no ordering of minLevel and maxLevel is enforced here.
     */
    var steps: Int? = null

    constructor() {

    }

    constructor(minLevel: Double?, maxLevel: Double?, steps: Int?) {
        this.minLevel = minLevel
        this.maxLevel = maxLevel
        this.steps = steps
    }
}
