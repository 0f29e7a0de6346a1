/*
 * Lets a preset be deleted or renamed, each call taking an optional completion callback, and
 * reports through canDelete whether deletion is currently allowed.
 */
package com.galvemex.remotecontrol.interfacemodel.features.presetkit.presetfeatures

import com.galvemex.remotecontrol.interfacemodel.common.RecurringEvent

interface PresetCustomizationFeature {
    /**
     * Dispatched when canDelete changes.
     */
    val propertyChanged: RecurringEvent<Unit>

    val canDelete: Boolean

    fun delete(onCompleted: (() -> Unit)?)

    fun update(name: String, onCompleted: (() -> Unit)?)
}
