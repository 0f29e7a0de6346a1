/*
 * Holds double-tap control data for the left and right sides; either side may be null.
 */
package com.brataza.hab.galvemex.service.models

class DoubleTapControlInfoKT(

    var leftData: DoubleTapControlDataKT? = null,

    var rightData: DoubleTapControlDataKT? = null

) {


}
