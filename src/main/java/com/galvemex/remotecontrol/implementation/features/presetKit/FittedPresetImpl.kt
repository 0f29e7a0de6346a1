/*
 * Wraps a Preset of type FITTED_PRESET in the shared PresetImpl behaviour and attaches an automat
 * feature, but only for presets whose program type is AUTO. Each update refreshes the base state
 * and then passes the same preset to the automat when one exists. Equality also compares the
 * automat.
 */
package com.galvemex.remotecontrol.implementation.features.presetKit

import android.os.Handler

import com.galvemex.remotecontrol.AppLogger
import com.galvemex.remotecontrol.Preset
import com.galvemex.remotecontrol.PresetKitService
import com.galvemex.remotecontrol.PresetType
import com.galvemex.remotecontrol.ProgramType
import com.galvemex.remotecontrol.Side
import com.galvemex.remotecontrol.SoundType
import com.galvemex.remotecontrol.TuningService
import com.galvemex.remotecontrol.implementation.features.preset.AutomatFeatureImpl
import com.galvemex.remotecontrol.interfacemodel.features.presetkit.FittedPreset

internal class FittedPresetImpl(
    preset: Preset,
    presetKitService: PresetKitService,
    tuningService: TuningService,
    applicableSides: Set<Side>,
    adjustmentEnabled: Boolean,
    presetBus: PresetBus,
    handler: Handler,
    appLogger: AppLogger
) : PresetImpl(
    preset = preset,
    presetKitService = presetKitService,
    tuningService = tuningService,
    applicableSides = applicableSides,
    adjustmentEnabled = adjustmentEnabled,
    presetBus = presetBus,
    handler = handler,
    appLogger = appLogger
), FittedPreset {

    init {
        // Building one from any other preset type throws IllegalArgumentException.
        require(preset.presetType == PresetType.FITTED_PRESET)
    }

    // Only automatic programs provide an automat feature
    override var automat =
        if (preset.programInstanceKey.programType == ProgramType.AUTO) {
            // Starts with SoundType.UNDEFINED, and update(from) passes later presets to it.
            AutomatFeatureImpl(SoundType.UNDEFINED)
        } else {
            null
        }

    override fun update(from: Preset) {
        super.update(from)
        automat?.update(from)
    }

    /**
     * Two fitted presets are equal only if their automat features also match, and two null
     * automats count as a match.
     */
    override fun equals(other: Any?): Boolean =
        other is FittedPresetImpl &&
            automat == other.automat &&
            super.equals(other)

    /**
     * Leaving automat out of the hash still keeps equal objects hashing alike, because equality
     * already requires super.equals.
     */
    override fun hashCode(): Int = super.hashCode()
}
