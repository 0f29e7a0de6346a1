package com.galvemex.remotecontrol

/**
 * A preset (program) as the preset kit service reports it.
 */
data class Preset(
    val id: Int,
    val presetType: PresetType,
    val programInstanceKey: ProgramInstanceKey,
    val canBeDeleted: Boolean,
    val soundType: SoundType
)
