package com.brataza.hab.galvemex.service.models

/**
 *  This class represents the level restrictions of the currently connected assistive listening module.
 */
class StreamingVolumeRangeInfoKT(
    /** The streaming volume restriction information for the device receiver on the left.
     *
     *         This can be nil if the assistive listening module does not have the concept of 'sound receiver'. For more information about the implicit cases, see the documentation of properties in StreamingV2VolumeRangeData.
     */
    var leftData: StreamingVolumeRangeDataKT? = null,

    /** The streaming volume restriction information for the device  receiver on the right.
     *
     *         This can be nil if the assistive listening module does not have the concept of 'sound receiver'. For more information about the implicit cases, see the documentation of properties in StreamingV2VolumeRangeData.
     */
    var rightData:StreamingVolumeRangeDataKT? = null
) {}
