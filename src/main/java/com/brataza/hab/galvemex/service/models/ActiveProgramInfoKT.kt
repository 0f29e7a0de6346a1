package com.brataza.hab.galvemex.service.models

/**
 * This class represents Active program info for the right and left hearing instrument
 */
class ActiveProgramInfoKT {

    /**
     * Each side stays null until set; the no-argument constructor leaves both null.
     */
    var leftData: ProgramDataKT? = null
    var rightData: ProgramDataKT? = null

    constructor() {}

    constructor(leftData: ProgramDataKT?, rightData: ProgramDataKT?) {
        this.leftData = leftData
        this.rightData = rightData
    }
}
