/*
 * Wraps a Preset of type CUSTOM_PRESET in the shared PresetImpl behaviour and adds a customization
 * feature for deleting and renaming it. The feature gets this object as its associated preset and
 * presetRcPrivateKitService from the base class, so its service calls use this preset's id. Each
 * update refreshes the base state and then the feature's canDelete from the same preset.
 */
package com.galvemex.remotecontrol.implementation.features.presetKit

import android.os.Handler

import com.galvemex.remotecontrol.AppLogger
import com.galvemex.remotecontrol.Preset
import com.galvemex.remotecontrol.PresetKitService
import com.galvemex.remotecontrol.PresetType
import com.galvemex.remotecontrol.Side
import com.galvemex.remotecontrol.TuningService
import com.galvemex.remotecontrol.implementation.features.preset.PresetCustomizationFeatureImpl
import com.galvemex.remotecontrol.interfacemodel.features.presetkit.CustomPreset

internal class CustomPresetImpl(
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
), CustomPreset {

    init {
        // Building one from any other preset type throws IllegalArgumentException.
        require(preset.presetType == PresetType.CUSTOM_PRESET)
    }

    /**
     * canDelete starts from preset.canBeDeleted and is refreshed by each update(from).
     */
    override var presetCustomization: PresetCustomizationFeatureImpl? =
        PresetCustomizationFeatureImpl(
            presetKitService = presetRcPrivateKitService,
            associatedPreset = this,
            canDelete = preset.canBeDeleted,
            handler = handler
        )

    override fun update(from: Preset) {
        // Base state is refreshed first. The customization then copies canBeDeleted from the same
        // incoming preset.
        super.update(from)
        presetCustomization?.update(from)
    }

    /**
     * Adds only a type check on top of the base equality, so hashCode can reuse the base hash.
     */
    override fun equals(other: Any?): Boolean = other is CustomPresetImpl && super.equals(other)

    override fun hashCode(): Int = super.hashCode()
}
