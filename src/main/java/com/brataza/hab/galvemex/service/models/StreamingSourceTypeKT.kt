package com.brataza.hab.galvemex.service.models

/**
 *  This enum defines all possible streaming source types available in the GalvemexSDK.
 */
enum class StreamingSourceTypeKT {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based mapping.
     */
    TV_CONNECTOR,
    BLUETOOTH_A2DP,
    MEDIA_STREAMER,
    ROGER_ADULT_03,
    ROGER_SCHOOL_02,
    AIR_STREAM_MIC,
}
