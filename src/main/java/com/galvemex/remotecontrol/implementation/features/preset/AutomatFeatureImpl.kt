/*
 * Holds a mutable sound type that update copies from a reported preset.
 */
package com.galvemex.remotecontrol.implementation.features.preset

import com.galvemex.remotecontrol.Preset
import com.galvemex.remotecontrol.SoundType
import com.galvemex.remotecontrol.interfacemodel.features.presetkit.presetfeatures.AutomatFeature

/**
 * Because this is a data class with a var, its equality and hash change whenever update runs.
 */
internal data class AutomatFeatureImpl(override var soundType: SoundType) : AutomatFeature {
    fun update(preset: Preset) {
        soundType = preset.soundType
    }
}
