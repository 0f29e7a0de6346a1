/*
 * Lets callers delete or rename the preset it was built with by passing that preset's id to
 * PresetKitService, with handler and onCompleted wrapped in CallCompletedCallbackImpl. canDelete
 * gates delete and is refreshed from incoming presets through update(preset). Each change the
 * delegate reports raises propertyChanged.
 */
package com.galvemex.remotecontrol.implementation.features.preset

import android.os.Handler

import com.galvemex.remotecontrol.Preset
import com.galvemex.remotecontrol.PresetKitService
import com.galvemex.remotecontrol.implementation.features.presetKit.PresetImpl
import com.galvemex.remotecontrol.implementation.remotecontrol.CallCompletedCallbackImpl
import com.galvemex.remotecontrol.interfacemodel.common.RecurringEvent
import com.galvemex.remotecontrol.interfacemodel.features.presetkit.presetfeatures.PresetCustomizationFeature

internal class PresetCustomizationFeatureImpl(
    presetKitService: PresetKitService,
    associatedPreset: PresetImpl,
    canDelete: Boolean,
    val handler: Handler
) : PresetCustomizationFeature {
    override var propertyChanged = RecurringEvent<Unit>()

    /**
     * doOnNotEqual holds the value, and its lambda dispatches propertyChanged so listeners can
     * re-read canDelete.
     */
    override var canDelete: Boolean by doOnNotEqual(canDelete) { propertyChanged.dispatch() }

    private var associatedPreset: PresetImpl? = associatedPreset

    private var presetKitService: PresetKitService? = presetKitService

    override fun delete(onCompleted: (() -> Unit)?) {
        // When deletion is not allowed, the call returns at once and onCompleted is never invoked.
        if (!canDelete) return
        val id = associatedPreset?.id ?: return

        presetKitService?.removePresetAsync(
            id, CallCompletedCallbackImpl(handler, onCompleted)
        )
    }

    override fun update(name: String, onCompleted: (() -> Unit)?) {
        // Without an associated preset there is no id to send, so nothing is called and
        // onCompleted is not invoked.
        val id = associatedPreset?.id ?: return

        presetKitService?.updateActiveCustomPresetFromActiveLevelsAsync(
            id, name, CallCompletedCallbackImpl(handler, onCompleted)
        )
    }

    fun update(preset: Preset) {
        canDelete = preset.canBeDeleted
    }
}
