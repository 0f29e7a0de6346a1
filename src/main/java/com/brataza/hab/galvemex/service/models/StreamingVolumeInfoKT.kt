package com.brataza.hab.galvemex.service.models

/**
 *  This class represents some statics on the currently connected assistive listening module.
 */
class StreamingVolumeInfoKT(
    /** The streaming volume information for the device receiver on the left.
     *
     *         This can be nil if the assistive listening module does not have the concept of 'sound receiver'. For more information about the implicit cases, see the documentation of properties in StreamingV2VolumeData.
     */
    var leftData: StreamingVolumeDataKT? = null,

    /** The streaming volume information for the device receiver on the right.
     *
     *         This can be nil if the assistive listening module does not have the concept of 'sound receiver'. For more information about the implicit cases, see the documentation of properties in StreamingV2VolumeData.
     */
    var rightData: StreamingVolumeDataKT? = null
) {
}
