/*
 * Mutable bass, middle and treble levels, each null until set; equality is by reference.
 */
package com.brataza.hab.galvemex.service.models

class EqualizerDataKT(

    var bassLevel: Double? = null,

    var middleLevel: Double? = null,

    var trebleLevel: Double? = null

) {


}
