package com.brataza.hab.galvemex.service.models

/**
 * This class represents current Directionlaity for both sides
 */
class DirectionalityInfoKT {
    /**
     * Both sides start null; each side carries its own available directionality list.
     */
    var leftData: DirectionalityDataKT? = null
    var rightData: DirectionalityDataKT? = null

    constructor() {}

    constructor(leftData: DirectionalityDataKT?, rightData: DirectionalityDataKT?) {
        this.leftData = leftData
        this.rightData = rightData
    }
}
