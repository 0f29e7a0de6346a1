/*
 * Turns each double tap feature-state update into a call to the double tap service's shared
 * rebuild of its state.
 */
package com.brataza.hab.galvemex.service

import com.galvemex.mobilesdk.services.common.FeatureState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.configuration.TapSensitivityDeviceFeature
import com.galvemex.mobilesdk.services.configuration.doubletapcontrol.DoubleTapActionFeature

/**
 * Implementing Function1 lets an instance be passed wherever a (Map<PairedDevice, FeatureState>)
 * -> Unit is expected. Both features are bound at construction and handed to the service on every
 * call.
 */
internal class DoubleTapFeatureStateChangedCallback(
    private val service: DoubleTapControlServiceKT,
    private val tapSensitivityFeature: TapSensitivityDeviceFeature,
    private val doubleTapFeature: DoubleTapActionFeature
) : Function1<Map<PairedDevice, FeatureState>, Unit> {
    /**
     * Feature-state changes take the same path as value changes. The passed map is unused, and
     * state is re-read from both features.
     */
    override operator fun invoke(featureStates: Map<PairedDevice, FeatureState>) {
        service.handleTapControlDataChangedInternal(tapSensitivityFeature, doubleTapFeature)
    }
}
