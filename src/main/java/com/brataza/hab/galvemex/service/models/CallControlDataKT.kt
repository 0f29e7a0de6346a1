package com.brataza.hab.galvemex.service.models

/**
 * This class contains information regarding call control on the left or right hearing instrument.
 */
class CallControlDataKT {


    var isSupported: Boolean? = null
    /**
     * Null until set; this differs from NOT_STARTED, which is an explicit enum value.
     */
    var state: CallControlStateKT? = null
    constructor()
    {

    }

    constructor(isSupported: Boolean?, state: CallControlStateKT?) {
        this.isSupported = isSupported
        this.state = state

    }
}
