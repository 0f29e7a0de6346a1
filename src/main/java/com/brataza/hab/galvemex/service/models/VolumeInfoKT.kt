/*
 * Holds an optional volume reading for the left and right sides.
 */
package com.brataza.hab.galvemex.service.models

class VolumeInfoKT(

    var leftData: VolumeDataKT? = null,

    var rightData: VolumeDataKT? = null
)
