/*
 * Holds equalizer range limits separately for the left and right sides; each side is nullable.
 */
package com.brataza.hab.galvemex.service.models

class EqualizerRangeInfoKT(
    var leftData: EqualizerRangeDataKT? = null,
    var rightData: EqualizerRangeDataKT? = null
)
{

}
