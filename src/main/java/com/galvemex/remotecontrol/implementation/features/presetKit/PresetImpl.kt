/*
 * Base for preset objects: it wraps the service's Preset and exposes its id. Equality and hash
 * follow the held Preset, so update changes both. Do not update an instance while it serves as a
 * key in a hash-based set or map.
 */
package com.galvemex.remotecontrol.implementation.features.presetKit

import android.os.Handler

import com.galvemex.remotecontrol.AppLogger
import com.galvemex.remotecontrol.Preset
import com.galvemex.remotecontrol.PresetKitService
import com.galvemex.remotecontrol.Side
import com.galvemex.remotecontrol.TuningService

/**
 * The part of custom and fitted presets in common: the service's preset, refreshed by update(from).
 * Two presets are equal when they hold equal service presets.
 */
internal open class PresetImpl(
    preset: Preset,
    presetKitService: PresetKitService,
    tuningService: TuningService,
    applicableSides: Set<Side>,
    adjustmentEnabled: Boolean,
    presetBus: PresetBus,
    handler: Handler,
    appLogger: AppLogger
) {
    private var preset: Preset = preset

    /**
     * Subclasses reach the kit service through this field.
     */
    protected val presetRcPrivateKitService: PresetKitService = presetKitService

    /**
     * Read from the current preset, so the id follows whatever update last stored.
     */
    val id: Int
        get() = preset.id

    open fun update(from: Preset) {
        preset = from
    }

    override fun equals(other: Any?): Boolean = other is PresetImpl && preset == other.preset

    override fun hashCode(): Int = preset.hashCode()
}
