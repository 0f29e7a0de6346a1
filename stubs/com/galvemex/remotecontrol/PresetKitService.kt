// Stand-in for the SDK's preset kit service, which the SDK hands to the preset features: the calls they make.
package com.galvemex.remotecontrol

interface PresetKitService {
    fun removePresetAsync(presetId: Int, callback: CallCompletedCallback)

    fun updateActiveCustomPresetFromActiveLevelsAsync(presetId: Int, name: String, callback: CallCompletedCallback)
}
