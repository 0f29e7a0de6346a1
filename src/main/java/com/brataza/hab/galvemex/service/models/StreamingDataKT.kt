package com.brataza.hab.galvemex.service.models

/**
 *  This class represents some
 *  streaming details for the left or right listening module.
 *  It refers to the source currently used on that sound receiver.
 */
class StreamingDataKT(
    /** The streaming source info properties. It can be nil if there is no source attached to this device. */
    var sourceInfo:StreamingSourceInfoKT? = null
)
