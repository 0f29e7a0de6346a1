/*
 * Pairs equalizer levels for the left and right sides, which may differ or be absent.
 */
package com.brataza.hab.galvemex.service.models

class EqualizerInfoKT(

    var leftData: EqualizerDataKT? = null,

    var rightData: EqualizerDataKT? = null

) {


}
