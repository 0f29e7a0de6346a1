package com.brataza.hab.galvemex.service.models

/**
 * This class represents current range info of cros balance.
 */
class CrosBalanceRangeInfoKT {

    /**
     * A single range, not split by side like the info classes.
     */
    var balanceRange: CrosBalanceRangeDataKT? = null

    constructor() {

    }

    constructor(balanceRange: CrosBalanceRangeDataKT?) {
        this.balanceRange = balanceRange
    }
}
