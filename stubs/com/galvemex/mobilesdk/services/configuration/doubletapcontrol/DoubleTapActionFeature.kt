// Stand-in for the hearing-aid SDK's double-tap feature (com.galvemex.mobilesdk.services.configuration.doubletapcontrol),
// which no registry serves: the action each simulated aid runs on a double tap.
package com.galvemex.mobilesdk.services.configuration.doubletapcontrol

import com.galvemex.mobilesdk.common.Observable
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.FeatureState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.SimulatedService
import com.galvemex.mobilesdk.services.common.SimulatedState
import com.galvemex.mobilesdk.services.configuration.DoubleTapAction
import com.galvemex.mobilesdk.services.configuration.updateTapControl

class DoubleTapActionFeature(private val service: SimulatedService) : SimulatedState {
    val states = Observable(service.perDevice { it.doubleTapAction })
    val featureState = Observable(readFeatureState())

    private fun readFeatureState() =
        service.perDevice { if (it.tapControlSupported) FeatureState.AVAILABLE else FeatureState.NOT_AVAILABLE }

    fun update(device: PairedDevice, action: DoubleTapAction, onResult: (AsyncResult<Unit, SMError>) -> Unit) =
        updateTapControl(service, device, onResult) { it.doubleTapAction = action }

    override fun refresh() {
        states.update(service.perDevice { it.doubleTapAction })
        featureState.update(readFeatureState())
    }
}
