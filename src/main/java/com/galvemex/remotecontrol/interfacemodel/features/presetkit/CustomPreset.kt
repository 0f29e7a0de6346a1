/*
 * Exposes an optional customization feature, which implementers may return as null.
 */
package com.galvemex.remotecontrol.interfacemodel.features.presetkit

import com.galvemex.remotecontrol.interfacemodel.features.presetkit.presetfeatures.PresetCustomizationFeature

interface CustomPreset {
    val presetCustomization: PresetCustomizationFeature?
}
