/*
 * Names every service kind that ServiceFactoryKT.getByType can be asked for; TapControl maps to no
 * service.
 */
package com.brataza.hab.galvemex.factory

enum class ServiceTypeKT {
    Battery,
    Volume,
    CrosBalance,
    Program,
    CustomProgram,
    Usage,
    Equalizer,
    CallControl,
    TapControl,
    DoubleTapControl,
    SpeechOptimization,
    StreamingReader,
    StreamingVolume,
    AdvancedSpeechOptimization,
    Directionality
}
