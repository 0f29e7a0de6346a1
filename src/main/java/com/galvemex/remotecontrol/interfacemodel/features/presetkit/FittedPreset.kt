/*
 * Gives a preset one nullable property for its automatic feature, so callers must null-check it
 * before use.
 */
package com.galvemex.remotecontrol.interfacemodel.features.presetkit

import com.galvemex.remotecontrol.interfacemodel.features.presetkit.presetfeatures.AutomatFeature

interface FittedPreset {
    /**
     * Present only for automatic programs.
     */
    val automat: AutomatFeature?
}
