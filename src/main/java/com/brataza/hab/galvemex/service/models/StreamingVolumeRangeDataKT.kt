package com.brataza.hab.galvemex.service.models

/**
 *  This represents all level restrictions of the left or right assistive listening module.
 */
class StreamingVolumeRangeDataKT(
    /** Minimum level for the streaming sound output.
     *
     *         It can be nil if the current connected source (sourceInfo type) does not have the concept of 'volume level' or if there is not source attached to the device (sourceInfo is nil).
     */
    var minLevel: Double? = null,

    /** Maximum level for the streaming sound output.
     *
     *         It can be nil if the current connected source (sourceInfo type) does not have the concept of 'volume level' or if there is not source attached to the device (sourceInfo is nil).
     */
    var maxLevel: Double? = null,

    /** The number of valid steps between the minimum and maximum level..
     *         It can be nil if the current connected source (sourceInfo type) does not have the concept of 'volume level' or if there is not source attached to the device (sourceInfo is nil).
     *         In that case, HearingInstrumentServiceV2.volumeData.level property will be nil.
     */
    var steps:Int? = null
)
