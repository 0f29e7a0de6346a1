package com.brataza.hab.galvemex.service.models

/**
 *  This class represents the level restrictions of the currently active program
 */
class VolumeRangeInfoKT(
    /** The volume information for the left sound receiver.
     *   This can be nil if the hearing instrument does not have the concept of 'sound receiver'.
     */
    var leftData: VolumeRangeDataKT? = null,

    /** The volume information for the right sound receiver.
     *   This can be nil if the hearing instrument does not have the concept of 'sound receiver'.
     */
    var rightData: VolumeRangeDataKT? = null
) {}
