// Stand-in for the hearing-aid SDK's discovery service (com.galvemex.mobilesdk.services.discovery),
// which no registry serves: it reports the simulated aids that come into range or leave it.
package com.galvemex.mobilesdk.services.discovery

import android.bluetooth.BluetoothAdapter
import com.galvemex.mobilesdk.common.Observable
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.common.Distributor
import com.galvemex.mobilesdk.services.common.ProductId
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.simulation.SimulatedHearingAid
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids

/** A hearing aid seen in range; equal when serial number and side match. */
class DiscoveredDevice(
    val serialNumber: String,
    val side: Side,
    val binauralGroupId: Int?,
    val bluetoothName: String,
    val productId: ProductId,
    val distributor: Distributor,
    crosIdentification: CrosIdentification
) {
    val crosIdentification = Observable(crosIdentification)

    internal constructor(aid: SimulatedHearingAid) : this(aid.serialNumber, aid.side, aid.binauralGroupId,
        "HA-${aid.serialNumber}", ProductId("P-${aid.side.name.lowercase()}"), Distributor.GALVEMEX, aid.crosIdentification)

    override fun equals(other: Any?) = other is DiscoveredDevice && other.serialNumber == serialNumber && other.side == side
    override fun hashCode() = serialNumber.hashCode() * 31 + side.hashCode()
    override fun toString() = "DiscoveredDevice($serialNumber, $side)"
}

sealed class DiscoveryEvent(val device: DiscoveredDevice) {
    class DeviceDiscovered(device: DiscoveredDevice) : DiscoveryEvent(device)
    class DeviceDisappeared(device: DiscoveredDevice) : DiscoveryEvent(device)
    class DeviceButtonPressed(device: DiscoveredDevice) : DiscoveryEvent(device)
}

class DiscoveryService {
    val state = Observable(ServiceState.STOPPED)
    var disposed = false
        private set
    private var listener: ((SimulatedHearingAid, Boolean) -> Unit)? = null

    /** Reports each aid in range, then each change, until stopped; refused while Bluetooth is off. */
    fun start(onEvent: (DiscoveryEvent) -> Unit, onResult: (AsyncResult<Unit, SMError>) -> Unit) {
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) {
            onResult(AsyncResult.Failure(SMError.InvalidRequest("Bluetooth is off")))
            return
        }
        state.update(ServiceState.STARTING)
        state.update(ServiceState.RUNNING)
        onResult(AsyncResult.Success(Unit))
        val report: (SimulatedHearingAid, Boolean) -> Unit = { aid, inRange ->
            val device = DiscoveredDevice(aid)
            onEvent(if (inRange) DiscoveryEvent.DeviceDiscovered(device) else DiscoveryEvent.DeviceDisappeared(device))
        }
        listener = report
        SimulatedHearingAids.inRange().forEach { report(it, true) }
        SimulatedHearingAids.rangeListeners.add(report)
    }

    fun stop(onResult: (AsyncResult<Unit, SMError>) -> Unit) {
        listener?.let { SimulatedHearingAids.rangeListeners.remove(it) }
        listener = null
        state.update(ServiceState.STOPPING)
        state.update(ServiceState.STOPPED)
        onResult(AsyncResult.Success(Unit))
    }

    fun dispose() {
        if (state.value != ServiceState.STOPPED) stop {}
        disposed = true
    }
}
