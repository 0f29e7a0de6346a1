package com.brataza.hab.galvemex.service.models

/**
 *  DoubleTap Control Function enum.
 */
enum class DoubleTapControlFunctionKT {
    /**
     * NONE is a real value, distinct from a null assignedFunction.
     */
    NONE,
    STREAMPAUSERESUME,
    VOICEASSISTANT
}
