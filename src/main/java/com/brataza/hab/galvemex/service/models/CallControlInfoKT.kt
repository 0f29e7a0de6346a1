package com.brataza.hab.galvemex.service.models

/**
 * This class represents current call control info for the right and left hearing instrument
 */
class CallControlInfoKT {

    /**
     * Either side may be null, including after the two-argument constructor.
     */
    var leftData: CallControlDataKT? = null
    var rightData: CallControlDataKT? = null

    constructor()
    {

    }

    constructor(leftData: CallControlDataKT?, rightData: CallControlDataKT?) {
        this.leftData = leftData
        this.rightData = rightData
    }
}
