/*
 * Holds the program list for each side; a null list differs from an empty one.
 */
package com.brataza.hab.galvemex.service.models

class ProgramInfoKT(

    var leftData: List<ProgramDataKT>? = null,

    var rightData: List<ProgramDataKT>? = null

) {


}
