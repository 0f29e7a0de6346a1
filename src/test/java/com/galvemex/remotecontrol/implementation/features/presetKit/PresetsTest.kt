/*
 * Tests fitted and custom preset wrappers over a fake PresetKitService that records each call and
 * completes it at once. Results are posted to a main-looper Handler, so completions appear only
 * after the Robolectric looper is idled. The tests cover which preset types each wrapper accepts,
 * how an auto fitted preset tracks its sound type, and how customization renames and deletes until
 * the preset stops allowing deletion.
 */
package com.galvemex.remotecontrol.implementation.features.presetKit

import android.os.Handler
import android.os.Looper
import com.galvemex.remotecontrol.AppLogger
import com.galvemex.remotecontrol.CallCompletedCallback
import com.galvemex.remotecontrol.Preset
import com.galvemex.remotecontrol.PresetKitService
import com.galvemex.remotecontrol.PresetType
import com.galvemex.remotecontrol.ProgramInstanceKey
import com.galvemex.remotecontrol.ProgramType
import com.galvemex.remotecontrol.Side
import com.galvemex.remotecontrol.SoundType
import com.galvemex.remotecontrol.TuningService
import com.galvemex.remotecontrol.implementation.features.preset.AutomatFeatureImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresetsTest {
    private val calls = mutableListOf<String>()
    /**
     * Each fake call is recorded and its callback runs before the call returns.
     */
    private val service = object : PresetKitService {
        override fun removePresetAsync(presetId: Int, callback: CallCompletedCallback) {
            calls += "remove $presetId"
            callback.onCallCompleted()
        }

        override fun updateActiveCustomPresetFromActiveLevelsAsync(presetId: Int, name: String, callback: CallCompletedCallback) {
            calls += "rename $presetId $name"
            callback.onCallCompleted()
        }
    }

    /**
     * Every preset gets id 7, which is the id the service calls record.
     */
    private fun preset(type: PresetType, program: ProgramType = ProgramType.MANUAL, canBeDeleted: Boolean = true, sound: SoundType = SoundType.UNDEFINED) =
        Preset(7, type, ProgramInstanceKey(program), canBeDeleted, sound)

    private fun custom(preset: Preset) = CustomPresetImpl(preset, service, object : TuningService {}, setOf(Side.LEFT), true, PresetBus(), Handler(Looper.getMainLooper()), object : AppLogger {})

    private fun fitted(preset: Preset) = FittedPresetImpl(preset, service, object : TuningService {}, setOf(Side.LEFT), true, PresetBus(), Handler(Looper.getMainLooper()), object : AppLogger {})

    @Test
    fun eachTakesOnlyItsTypeAndAFittedAutoPresetFollowsItsSoundType() {
        // An AUTO program gives the fitted preset an automat, which follows the sound type of each
        // update.
        val auto = fitted(preset(PresetType.FITTED_PRESET, ProgramType.AUTO))
        auto.update(preset(PresetType.FITTED_PRESET, ProgramType.AUTO, sound = SoundType.SPEECH))
        assertEquals(AutomatFeatureImpl(SoundType.SPEECH), auto.automat)
        // A MANUAL program has no automat.
        assertNull(fitted(preset(PresetType.FITTED_PRESET)).automat)
        // Each wrapper rejects the other preset type with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { fitted(preset(PresetType.CUSTOM_PRESET)) }
        assertThrows(IllegalArgumentException::class.java) { custom(preset(PresetType.FITTED_PRESET)) }
    }

    @Test
    fun customizationRenamesAndDeletesThroughTheServiceUntilDeletionIsRefused() {
        val custom = custom(preset(PresetType.CUSTOM_PRESET))
        val customization = custom.presetCustomization!!
        var changes = 0
        customization.propertyChanged.subscribe { changes++ }
        val completed = mutableListOf<String>()

        customization.update("Cafe") { completed += "renamed" }
        customization.delete { completed += "deleted" }
        // Nothing completes before the main looper runs, since the work is posted to the Handler.
        assertEquals(listOf<String>(), completed)
        // Idling the looper runs the rename and then the delete, in the order they were requested.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("rename 7 Cafe", "remove 7"), calls)
        assertEquals(listOf("renamed", "deleted"), completed)

        custom.update(preset(PresetType.CUSTOM_PRESET, canBeDeleted = false))
        custom.update(preset(PresetType.CUSTOM_PRESET, canBeDeleted = false))
        // Changing canBeDeleted raises one property change; repeating the same update raises none.
        assertEquals(1, changes)
        customization.delete { completed += "deleted again" }
        shadowOf(Looper.getMainLooper()).idle()
        // Once deletion is refused, delete neither reaches the service nor runs its completion.
        assertEquals(2, calls.size)
        assertEquals(2, completed.size)
    }
}
