// Stand-in for the hearing-aid SDK's pairing service (com.galvemex.mobilesdk.services.pairing),
// which no registry serves: it pairs discovered simulated aids and keeps the paired devices.
package com.galvemex.mobilesdk.services.pairing

import com.galvemex.mobilesdk.common.Observable
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.discovery.DiscoveredDevice
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids

enum class PairingFailureReason {
    ABORTED, CONNECTION_FAILED, REMOTE_NOT_PAIRABLE, REMOTE_PAIRING_LOST, PAIRING_IN_PROGRESS, DISCOVERY_IN_PROGRESS,
    DISCOVERED_DEVICE_INVALID, OPERATION_TIMEOUT, DEVICE_STATE_TEST_IN_PROGRESS, UNKNOWN,
    DEVICE_HEARING_SYSTEM_TYPE_CI_BIMODAL_HI
}

class PairingService {
    val state = Observable(ServiceState.STOPPED)
    val pairedDevices = Observable<Set<PairedDevice>>(emptySet())

    /**
     * Pairs each device, answering once per device, and stops when all are answered. A device out of
     * range fails to connect.
     */
    fun start(
        devices: List<DiscoveredDevice>,
        onDevicePaired: (AsyncResult<PairedDevice, SMError.PairingFailure>) -> Unit,
        onResult: (AsyncResult<Unit, SMError>) -> Unit
    ) {
        if (state.value != ServiceState.STOPPED) {
            onResult(AsyncResult.Failure(SMError.PairingFailure(PairingFailureReason.PAIRING_IN_PROGRESS, "Pairing in progress")))
            return
        }
        state.update(ServiceState.STARTING)
        state.update(ServiceState.RUNNING)
        onResult(AsyncResult.Success(Unit))
        devices.forEach { device ->
            val aid = SimulatedHearingAids.inRange().firstOrNull { it.serialNumber == device.serialNumber }
            if (aid == null) {
                onDevicePaired(AsyncResult.Failure(SMError.PairingFailure(PairingFailureReason.CONNECTION_FAILED,
                    "Device ${device.serialNumber} is not in range")))
            } else {
                aid.connected = true
                val paired = PairedDevice(device.serialNumber, device.side, device.binauralGroupId, device.bluetoothName,
                    device.productId, device.distributor, device.crosIdentification.value)
                pairedDevices.update(pairedDevices.value.filterNot { it == paired }.toSet() + paired)
                onDevicePaired(AsyncResult.Success(paired))
            }
        }
        stop()
    }

    fun stop() {
        if (state.value == ServiceState.STOPPED) return
        state.update(ServiceState.STOPPING)
        state.update(ServiceState.STOPPED)
    }

    fun removeAllPairedDevices(disconnect: Boolean, onResult: (AsyncResult<Unit, SMError>) -> Unit) {
        if (disconnect) pairedDevices.value.forEach { SimulatedHearingAids.aid(it.serialNumber).connected = false }
        pairedDevices.update(emptySet())
        onResult(AsyncResult.Success(Unit))
    }
}
