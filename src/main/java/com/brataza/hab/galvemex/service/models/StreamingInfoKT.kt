package com.brataza.hab.galvemex.service.models

/**
 *  This class represents some statistics on the
 *  currently connected streaming source for left and right receiver.
 */
class StreamingInfoKT(
    /** The streaming source information for the sound receiver on the left side. */
    var leftData: StreamingDataKT? = null,

    /** The streaming source information for the sound receiver on the right side. */
    var rightData: StreamingDataKT? = null
) {
}
