package com.brataza.hab.galvemex.service.models

/**
 * This class represents Cros balance info for the right and left hearing instrument
 */
class CrosBalanceInfoKT {

    /**
     * Each side starts null; the two-argument constructor may also pass null.
     */
    var leftData: CrosBalanceDataKT? = null
    var rightData: CrosBalanceDataKT? = null

    constructor() {

    }

    constructor(leftData: CrosBalanceDataKT?, rightData: CrosBalanceDataKT?) {
        this.leftData = leftData
        this.rightData = rightData
    }
}
