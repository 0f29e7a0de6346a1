// Stand-in for the hearing-aid SDK's service basics (com.galvemex.mobilesdk.services.common), which
// no registry serves: results, states, paired devices and the service life cycle, run on the
// simulated hearing aids of com.galvemex.mobilesdk.simulation.
package com.galvemex.mobilesdk.services.common

import com.galvemex.mobilesdk.common.Observable
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.simulation.SimulatedHearingAid
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids

sealed class AsyncResult<out T, out E : SMError> {
    data class Success<out T>(val result: T) : AsyncResult<T, Nothing>()
    data class Failure<out E : SMError>(val error: E) : AsyncResult<Nothing, E>()
}

enum class ServiceState { STOPPED, STARTING, RUNNING, STOPPING }

enum class DeviceState { RUNNING, CONNECTING, DISCONNECTED }

enum class CrosIdentification { NO_CROS, CROS_TX, CROS_RX }

enum class DeviceFeatureState { SUPPORTED, NOT_SUPPORTED }

enum class FeatureState { AVAILABLE, NOT_AVAILABLE }

/** A hearing aid that pairing has made known to the SDK; equal when serial number and side match. */
class PairedDevice(
    val serialNumber: String,
    val side: Side,
    val binauralGroupId: Int?,
    val bluetoothName: String,
    val productId: ProductId,
    val distributor: Distributor,
    crosIdentification: CrosIdentification
) {
    val crosIdentification = Observable(crosIdentification)

    override fun equals(other: Any?) = other is PairedDevice && other.serialNumber == serialNumber && other.side == side
    override fun hashCode() = serialNumber.hashCode() * 31 + side.hashCode()
    override fun toString() = "PairedDevice($serialNumber, $side)"
}

class ProductId(val id: String)

enum class Distributor { GALVEMEX, BRATAZA }

/** A value that one setting holds for the whole system, both sides alike. */
class SideIndependentModifier<T>(
    private val service: SimulatedService,
    private val read: (SimulatedHearingAid) -> T,
    private val readRange: (SimulatedHearingAid) -> Range<T>?,
    private val write: (SimulatedHearingAid, T) -> Unit,
    private val isAvailable: (SimulatedHearingAid) -> Boolean
) : SimulatedState {
    val value: Observable<T> = Observable(read(service.lead))
    val range: Observable<Range<T>?> = Observable(readRange(service.lead))
    val available: Observable<Boolean> = Observable(service.aids.all(isAvailable))

    fun setValue(newValue: T, onResult: (AsyncResult<Unit, SMError>) -> Unit) {
        service.runRequest(onResult) {
            val limits = range.value
            @Suppress("UNCHECKED_CAST")
            if (!available.value || limits == null || !inRange(newValue as Double, limits as Range<Double>)) {
                SMError.InvalidRequest("Value $newValue is outside the modifier's range")
            } else {
                service.aids.forEach { write(it, newValue) }
                null
            }
        }
    }

    override fun refresh() {
        value.update(read(service.lead))
        range.update(readRange(service.lead))
        available.update(service.aids.all(isAvailable))
    }
}

internal fun inRange(value: Double, range: Range<Double>) = value >= range.min && value <= range.max

/** Something that re-reads the simulated aids after they change. */
interface SimulatedState {
    fun refresh()
}

interface Service {
    val serviceState: Observable<ServiceState>
    val disposed: Boolean
    fun start(onResult: (AsyncResult<Unit, SMError>) -> Unit, onError: (SMError) -> Unit)
    fun stop(onResult: (AsyncResult<Unit, SMError>) -> Unit)
    fun dispose()
}

/**
 * A service bound to a set of paired devices. It runs only while every one of its aids is connected;
 * requests answer on the caller's thread.
 */
abstract class SimulatedService(val pairedDevices: Set<PairedDevice>) : Service, SimulatedState {
    val aids: List<SimulatedHearingAid> = pairedDevices.map { SimulatedHearingAids.aid(it.serialNumber) }

    /** The aid whose system-wide settings the service reads: the first one, or a blank aid when there is none. */
    val lead: SimulatedHearingAid get() = aids.firstOrNull() ?: SimulatedHearingAid("", Side.LEFT, null, CrosIdentification.NO_CROS)
    override val serviceState = Observable(ServiceState.STOPPED)
    override var disposed = false
        protected set
    private val states = mutableListOf<SimulatedState>()

    init {
        SimulatedHearingAids.watch(this)
    }

    protected fun <S : SimulatedState> state(state: S): S = state.also { states.add(it) }

    override fun refresh() = states.forEach { it.refresh() }

    override fun start(onResult: (AsyncResult<Unit, SMError>) -> Unit, onError: (SMError) -> Unit) {
        when {
            disposed -> onResult(AsyncResult.Failure(SMError.InvalidRequest("Service is disposed")))
            serviceState.value == ServiceState.RUNNING -> onResult(AsyncResult.Failure(SMError.InvalidRequest("Service already running")))
            aids.isEmpty() || aids.any { !it.connected } -> onResult(AsyncResult.Failure(SMError.ConnectionFailure("Hearing aid not connected")))
            else -> {
                serviceState.update(ServiceState.STARTING)
                serviceState.update(ServiceState.RUNNING)
                onResult(AsyncResult.Success(Unit))
            }
        }
    }

    override fun stop(onResult: (AsyncResult<Unit, SMError>) -> Unit) {
        if (serviceState.value == ServiceState.STOPPED) {
            onResult(AsyncResult.Failure(SMError.InvalidRequest("Service already stopped")))
            return
        }
        serviceState.update(ServiceState.STOPPING)
        serviceState.update(ServiceState.STOPPED)
        onResult(AsyncResult.Success(Unit))
    }

    override fun dispose() {
        disposed = true
        serviceState.update(ServiceState.STOPPED)
        SimulatedHearingAids.unwatch(this)
    }

    /** Answers a request: refused when not running or when [change] names an error, else applied. */
    fun runRequest(onResult: (AsyncResult<Unit, SMError>) -> Unit, change: () -> SMError?) {
        val error = if (serviceState.value != ServiceState.RUNNING) {
            SMError.InvalidRequest("Service is not running")
        } else {
            change()
        }
        if (error == null) {
            SimulatedHearingAids.changed()
            onResult(AsyncResult.Success(Unit))
        } else {
            onResult(AsyncResult.Failure(error))
        }
    }

    /** One entry per paired device, read from its aid. */
    fun <V> perDevice(read: (SimulatedHearingAid) -> V): Map<PairedDevice, V> =
        pairedDevices.associateWith { read(SimulatedHearingAids.aid(it.serialNumber)) }
}
