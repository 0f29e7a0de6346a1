// Stand-in for the hearing-aid SDK's configuration service (com.galvemex.mobilesdk.services.configuration),
// which no registry serves: the accept-call and tap features of the simulated aids.
package com.galvemex.mobilesdk.services.configuration

import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.SimulatedService
import com.galvemex.mobilesdk.services.configuration.doubletapcontrol.DoubleTapActionFeature
import com.galvemex.mobilesdk.services.monitoring.DeviceFeature
import com.galvemex.mobilesdk.simulation.SimulatedHearingAid

enum class AcceptEndCallOrAcceptStreamState { NOT_STARTED, READING, ENABLED, DISABLED, MISMATCH, NOT_AVAILABLE, ERROR }

enum class TapSensitivity { LOW, MEDIUM, HIGH }

enum class DoubleTapAction { NONE, STREAMPAUSERESUME, VOICEASSISTANT }

class AcceptEndCallOrAcceptStreamDeviceFeature(private val service: SimulatedService) :
    DeviceFeature<AcceptEndCallOrAcceptStreamState>(service, { it.acceptCallState }, { it.acceptCallSupported }) {
    fun enable(onResult: (AsyncResult<Unit, SMError>) -> Unit) = write(AcceptEndCallOrAcceptStreamState.ENABLED, onResult)

    fun disable(onResult: (AsyncResult<Unit, SMError>) -> Unit) = write(AcceptEndCallOrAcceptStreamState.DISABLED, onResult)

    private fun write(state: AcceptEndCallOrAcceptStreamState, onResult: (AsyncResult<Unit, SMError>) -> Unit) =
        service.runRequest(onResult) {
            if (service.aids.any { !it.acceptCallSupported }) {
                SMError.InvalidRequest("Accept call is not supported")
            } else {
                service.aids.forEach { it.acceptCallState = state }
                null
            }
        }
}

class TapSensitivityDeviceFeature(private val service: SimulatedService) :
    DeviceFeature<TapSensitivity>(service, { it.tapSensitivity }, { it.tapControlSupported }) {
    fun update(device: PairedDevice, sensitivity: TapSensitivity, onResult: (AsyncResult<Unit, SMError>) -> Unit) =
        updateTapControl(service, device, onResult) { it.tapSensitivity = sensitivity }
}

/** Writes one device's tap setting; refused for a device outside the service or without the feature. */
internal fun updateTapControl(
    service: SimulatedService,
    device: PairedDevice,
    onResult: (AsyncResult<Unit, SMError>) -> Unit,
    write: (SimulatedHearingAid) -> Unit
) = service.runRequest(onResult) {
    val aid = service.aids.firstOrNull { it.serialNumber == device.serialNumber }
    when {
        aid == null -> SMError.InvalidRequest("Unknown device ${device.serialNumber}")
        !aid.tapControlSupported -> SMError.InvalidRequest("Tap control is not supported")
        else -> null.also { write(aid) }
    }
}

class ConfigurationService(pairedDevices: Set<PairedDevice>) : SimulatedService(pairedDevices) {
    val acceptEndCallOrAcceptStream = state(AcceptEndCallOrAcceptStreamDeviceFeature(this))
    val tapSensitivity = state(TapSensitivityDeviceFeature(this))
    val doubleTapActionFeature = state(DoubleTapActionFeature(this))
}
