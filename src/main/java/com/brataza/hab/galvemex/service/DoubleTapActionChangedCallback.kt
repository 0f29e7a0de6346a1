/*
 * Turns each double tap action update into a call to the double tap service's shared rebuild of
 * its state.
 */
package com.brataza.hab.galvemex.service

import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.configuration.DoubleTapAction
import com.galvemex.mobilesdk.services.configuration.TapSensitivityDeviceFeature
import com.galvemex.mobilesdk.services.configuration.doubletapcontrol.DoubleTapActionFeature

/**
 * Implementing Function1 lets an instance be passed wherever a (Map<PairedDevice,
 * DoubleTapAction>) -> Unit is expected. The service and both features are fixed at construction
 * and passed on unchanged with every call.
 */
internal class DoubleTapActionChangedCallback(
    private val service: DoubleTapControlServiceKT,
    private val tapSensitivityFeature: TapSensitivityDeviceFeature,
    private val doubleTapFeature: DoubleTapActionFeature
) : Function1<Map<PairedDevice, DoubleTapAction>, Unit> {
    /**
     * The action map is discarded. Any change rebuilds state from both features, so sensitivity
     * and action updates share one handler.
     */
    override operator fun invoke(actions: Map<PairedDevice, DoubleTapAction>) {
        service.handleTapControlDataChangedInternal(tapSensitivityFeature, doubleTapFeature)
    }
}
