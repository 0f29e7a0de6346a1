package com.brataza.hab.galvemex.service.models

/**
 *  This represents all volume information of the left or right assistive listening module.
 */
class StreamingVolumeDataKT(
    /** The streaming volume level on the sound receiver. Depending on the level restrictions configured for this hearing instrument, it can have a value between -1.0 (minLevel) and 0.0 (level neutral).
     *         It can be nil in case of one of the following reason:
     *         1. There is no source attached to the device (sourceInfo is nil).
     *         2. There is a source attached but it does not have the concept of 'volume level' (ie: sourceInfo type is `.mediaStreamer`, or `.bluetoothA2DP`) depending on the device current mode.
     *
     *         - SeeAlso: StreamingV2SourceInfo.type.
     */
    var level: Double? = null
)
