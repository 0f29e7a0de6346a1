/*
 * Carries one property of an automatic program's feature: the sound type it reports.
 */
package com.galvemex.remotecontrol.interfacemodel.features.presetkit.presetfeatures

import com.galvemex.remotecontrol.SoundType

interface AutomatFeature {
    val soundType: SoundType
}
