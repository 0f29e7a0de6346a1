/*
 * Observes tap sensitivity changes, which the SDK reports as a map from paired device to
 * sensitivity, and forwards each notification to the double-tap control service along with the two
 * features this callback was created with.
 */
package com.brataza.hab.galvemex.service

import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.configuration.TapSensitivity
import com.galvemex.mobilesdk.services.configuration.TapSensitivityDeviceFeature
import com.galvemex.mobilesdk.services.configuration.doubletapcontrol.DoubleTapActionFeature

internal class TapSensitivityChangedCallback(
    private val service: DoubleTapControlServiceKT,
    private val tapSensitivityFeature: TapSensitivityDeviceFeature,
    private val doubleTapFeature: DoubleTapActionFeature
) : Function1<Map<PairedDevice, TapSensitivity>, Unit> {
    /**
     * The changed sensitivity map is ignored. State is re-read from both features, so tap
     * sensitivity and action are reported from one consistent snapshot.
     */
    override operator fun invoke(sensitivities: Map<PairedDevice, TapSensitivity>) {
        // Runs on every notification, even when the map is empty.
        service.handleTapControlDataChangedInternal(tapSensitivityFeature, doubleTapFeature)
    }
}
