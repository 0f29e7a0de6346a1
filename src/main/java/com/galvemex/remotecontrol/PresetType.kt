/*
 * The two kinds of preset that Preset.presetType reports.
 */
package com.galvemex.remotecontrol

enum class PresetType {
    CUSTOM_PRESET,
    FITTED_PRESET
}
