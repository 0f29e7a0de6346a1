/*
 * Holds one side's double tap control status: support, the assigned function, the functions
 * offered and the state; every field is nullable and the empty constructor leaves them all null.
 */
package com.brataza.hab.galvemex.service.models

/**
 * This class represents current double tap control data for the right or left hearing instrument
 */
class DoubleTapControlDataKT {

    var isSupported: Boolean? = null
    /**
     * Kept separately from assignedFunction; nothing here keeps the two consistent.
     */
    var hasAssignedFunction: Boolean? = null
    var assignedFunction: DoubleTapControlFunctionKT? = null
    var availableFunctions: List<DoubleTapControlFunctionKT>? = null
    var state: DoubleTapControlStateKT? = null

    constructor()
    {

    }

    constructor(
        isSupported: Boolean?,
        hasAssignedFunction: Boolean?,
        assignedFunction: DoubleTapControlFunctionKT?,
        availableFunctions: List<DoubleTapControlFunctionKT>?,
        state: DoubleTapControlStateKT?
    ) {
        this.isSupported = isSupported
        this.hasAssignedFunction = hasAssignedFunction
        this.assignedFunction = assignedFunction
        this.availableFunctions = availableFunctions
        this.state = state
    }
}
