/*
 * Drives the bridge as the app does, for the Robolectric tests. start turns on the shadow
 * Bluetooth adapter and initialises the SDK with a logger that appends every line to logs. detect
 * places simulated aids in range and runs one detection. connect chains start and detect and
 * returns the connected system, and reset forgets it and clears cached services, simulated aids
 * and logs. Callbacks land in copy-on-write lists, which a test can read while callbacks still
 * append to them.
 */
package com.brataza.hab.galvemex

import android.bluetooth.BluetoothAdapter
import com.brataza.hab.galvemex.delegates.DetectionDelegateKT
import com.brataza.hab.galvemex.delegates.IConnectionProgressDelegateKT
import com.brataza.hab.galvemex.delegates.LoggerDelegateKT
import com.brataza.hab.galvemex.enums.ConnectionProgressStateKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.model.HearingDeviceKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.model.logger.LogDataKT
import com.brataza.hab.galvemex.utils.CancellationTokenKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Starts the bridge as the app does and connects simulated hearing aids through it. */
object BridgeFixture {
    val logs = CopyOnWriteArrayList<String>()

    val logger = object : LoggerDelegateKT() {
        override fun log(severity: LogSeverityKT, source: String, message: String, data: LogDataKT?) {
            // The line is severity, source and message, then the data items as key=value joined by
            // ", ". For example Info, GalvemexMobile, a message and items a=1, b=2 give "Info
            // GalvemexMobile message a=1, b=2". With no data the line ends in a space.
            logs.add("$severity $source $message ${data?.items?.joinToString { "${it.key}=${it.value}" } ?: ""}")
        }
    }

    fun start() {
        // Bluetooth must be on in the shadow adapter first. A test that switches it off after
        // start sees the next discovery fail.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        GalvemexImplementationKT.initializeSDK(RuntimeEnvironment.getApplication(), logger)
    }

    class Detection : DetectionDelegateKT() {
        val systems = CopyOnWriteArrayList<List<HearingSystemKT>>()
        val disappeared = CopyOnWriteArrayList<HearingDeviceKT>()
        val errors = CopyOnWriteArrayList<Exception>()
        /**
         * Volatile, so a value written on a callback thread is visible to the test thread that
         * reads it.
         */
        @Volatile var completed = false
        override fun onDetectionCompleted() { completed = true }
        override fun onDetectionException(exception: Exception) { errors.add(exception) }
        override fun onDetectionPartialResult(
            hearingSystemKTs: ArrayList<HearingSystemKT>, appearedDevice: HearingDeviceKT?, disappearedDevice: HearingDeviceKT?
        ) {
            // Each partial result stores the whole current list of systems, so the last element is
            // always the latest grouping.
            systems.add(hearingSystemKTs)
            disappearedDevice?.let { disappeared.add(it) }
        }
    }

    class Progress : IConnectionProgressDelegateKT {
        val states = CopyOnWriteArrayList<ConnectionProgressStateKT>()
        override fun onUpdate(newState: ConnectionProgressStateKT) { states.add(newState) }
    }

    /** Puts aids in range and detects them; returns the detected system of the first group. */
    fun detect(vararg aids: Triple<String, Side, CrosIdentification>): HearingSystemKT {
        aids.forEach { SimulatedHearingAids.putInRange(it.first, it.second, 7, it.third) }
        val detection = Detection()
        val token = CancellationTokenKT()
        GalvemexImplementationKT.getDetectionProvider().detectInstruments(detection, token)
        // systems is read only after detectInstruments returns and the token is cancelled. If no
        // partial result arrived, last() throws NoSuchElementException.
        token.cancel()
        // first() takes the first group. With the default L-100 and R-200 that is one binaural
        // system holding both.
        return detection.systems.last().first()
    }

    /** A binaural system connected through the bridge. */
    fun connect(
        vararg aids: Triple<String, Side, CrosIdentification> = arrayOf(
            Triple("L-100", Side.LEFT, CrosIdentification.NO_CROS), Triple("R-200", Side.RIGHT, CrosIdentification.NO_CROS)
        )
    ): HearingSystemKT = runBlocking {
        start()
        val system = detect(*aids)
        // Any result other than Success fails the cast with ClassCastException, which ends the
        // calling test.
        val result = GalvemexImplementationKT.getConnectionProvider().connectInstrument(system, Progress())
        (result as SuspendableResultKT.Success).data
    }

    /** Forgets the connected system and every simulated aid, so that the next test starts afresh. */
    fun reset() = runBlocking {
        GalvemexImplementationKT.getConnectionProvider().forgetHearingSystem()
        // After this, getByType builds new service instances, as
        // serviceFactoryCachesOneServicePerType shows, so no test inherits another's cached
        // services.
        ServiceFactoryKT.clearServicesReferences()
        SimulatedHearingAids.clear()
        logs.clear()
    }
}
