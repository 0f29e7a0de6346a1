/*
 * Runs the whole sequence as one Robolectric test. It initializes the SDK with a printing logger,
 * detects and connects two simulated aids, runs the three example functions on the connected
 * system, then disconnects and forgets it. The serials L-100 and R-200 placed here are the ones
 * the later steps drop, restore and change, and the connected HearingSystemKT is the only state
 * handed from step to step. Telemetry runs last and uses only the context. show, shared by the
 * example files, prints a call's outcome as ok with its data or as failed with the exception
 * message.
 */
package com.brataza.example

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.delegates.AppEventDelegateKT
import com.brataza.hab.galvemex.delegates.DetectionDelegateKT
import com.brataza.hab.galvemex.delegates.IConnectionProgressDelegateKT
import com.brataza.hab.galvemex.delegates.LoggerDelegateKT
import com.brataza.hab.galvemex.enums.ConnectionProgressStateKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.model.HearingDeviceKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.model.logger.LogDataKT
import com.brataza.hab.galvemex.service.VolumeServiceKT
import com.brataza.hab.galvemex.utils.CancellationTokenKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.brataza.monitoring.datadog.DataDogProxy
import com.brataza.telemetry.bugsnag.BugSnagProxy
import com.bugsnag.android.Bugsnag
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the app's part against the bridge and prints what each call returns. The hearing aids are the
 * SDK stand-in's simulated ones. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * runBlocking turns the test body into a coroutine so the suspend SDK calls can be made
     * directly, and the test ends only after each call has returned.
     */
    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Marks Robolectric's default Bluetooth adapter as enabled before the SDK is initialized.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // initializeSDK runs before any service lookup, detection or connection below, and the
        // anonymous logger passed here prints entries at Info and above.
        GalvemexImplementationKT.initializeSDK(context, object : LoggerDelegateKT() {
            override fun log(severity: LogSeverityKT, source: String, message: String, data: LogDataKT?) {
                // The comparison follows LogSeverityKT's declared order. data?.items prints the
                // entry's items, or an empty string when there is no data.
                if (severity >= LogSeverityKT.Info) println("log $severity $source: $message ${data?.items ?: ""}")
            }
        })
        println("initializeSDK done")
        // Prints the simple class name of the Volume service the factory returns, or null if it
        // returns none.
        println("getByType(Volume): ${ServiceFactoryKT.getByType<VolumeServiceKT>(ServiceTypeKT.Volume)?.javaClass?.simpleName}")

        // The serials and sides chosen here are reused later: R-200 is dropped and restored, and
        // L-100 has its battery level and wearing time changed.
        SimulatedHearingAids.putInRange("L-100", Side.LEFT, 7)
        SimulatedHearingAids.putInRange("R-200", Side.RIGHT, 7)
        // Every partial result's systems are appended, so the last element is the most recently
        // reported system.
        val found = LinkedBlockingQueue<HearingSystemKT>()
        val token = CancellationTokenKT()
        // detectInstruments takes the delegate and the cancellation token, and the token is
        // cancelled as soon as the call returns.
        GalvemexImplementationKT.getDetectionProvider().detectInstruments(object : DetectionDelegateKT() {
            override fun onDetectionCompleted() = println("detection completed")
            override fun onDetectionException(exception: Exception) = println("detection failed: $exception")
            override fun onDetectionPartialResult(
                hearingSystemKTs: ArrayList<HearingSystemKT>, appearedDevice: HearingDeviceKT?, disappearedDevice: HearingDeviceKT?
            ) {
                // Each partial result prints every system it carries and the serial of the device
                // that appeared, or null.
                println("detected ${hearingSystemKTs.map { describe(it) }}, appeared ${appearedDevice?.serialNumber}")
                found.addAll(hearingSystemKTs)
            }
        }, token)
        token.cancel()
        // last() throws NoSuchElementException if no partial result has added a system.
        val detected = found.last()

        val connection = GalvemexImplementationKT.getConnectionProvider()
        // The progress delegate prints each state the connection passes through, and the call
        // itself returns a SuspendableResultKT.
        val connected = connection.connectInstrument(detected, object : IConnectionProgressDelegateKT {
            override fun onUpdate(newState: ConnectionProgressStateKT) = println("connection progress: $newState")
        })
        // The cast to Success throws ClassCastException if the connection failed, which ends the
        // test at this point.
        val system = (connected as SuspendableResultKT.Success).data
        println("connected: ${describe(system)}")

        // The event delegate is set after connecting and before the drop and restore below, so
        // those two changes can reach it.
        GalvemexImplementationKT.setEventDelegate(object : AppEventDelegateKT() {
            override fun onConnectionLost() = println("event: connection lost")
            override fun onConnectionResumed() = println("event: connection resumed")
            override fun onGenericEvent() = println("event: generic")
        })
        SimulatedHearingAids.dropConnection("R-200")
        SimulatedHearingAids.restoreConnection("R-200")

        // The three examples run in order on the same connected system, and each one unsubscribes
        // what it subscribed before it returns.
        runBasicServices(system)
        runAdvancedServices(system)
        runMonitoringConfiguration(system)

        // Disconnect comes before forget, and the persisted system is read last to show what
        // remains after forgetting.
        println("disconnect: ${connection.disconnectInstrument()}")
        println("forget: ${connection.forgetHearingSystem()}")
        println("persisted after forget: ${connection.getPersistedHearingSystem()}")

        runTelemetry(context)
    }

    /**
     * Shows currentSystemType with each side's serial number; a missing side prints null.
     */
    private fun describe(system: HearingSystemKT) =
        "${system.currentSystemType}(left=${system.leftDevice?.serialNumber}, right=${system.rightDevice?.serialNumber})"

    /** Starts both telemetry proxies the way the app does and prints what the libraries hold and report. */
    private fun runTelemetry(context: Context) {
        // The proxy is started before any user info or breadcrumb is added.
        BugSnagProxy.start(context, "example")
        BugSnagProxy.addUserInfo("installationId", "install-1")
        // Each breadcrumb takes a message, a metadata map, a class name, a method name and an
        // unsigned number. The error variant on the next line records a second breadcrumb.
        BugSnagProxy.leaveBreadcrumb("Hearing system connected", mapOf("serial" to "SN-1"), "Example", "runTelemetry", 14u)
        BugSnagProxy.leaveErrorBreadcrumb("Connection lost", mapOf("side" to "left"), "Example", "runTelemetry", 15u)
        BugSnagProxy.markLaunchCompleted()
        // Reads the breadcrumbs back from the Bugsnag client itself and prints each one's type,
        // message and metadata.
        Bugsnag.getBreadcrumbs().forEach { println("Bugsnag breadcrumb ${it.type} '${it.message}' ${it.metadata}") }
        println("Bugsnag user section: ${Bugsnag.getMetadata("user")}")

        // The two queues receive the view and session ids from the callbacks passed to start.
        val viewIds = LinkedBlockingQueue<String>()
        val sessionIds = LinkedBlockingQueue<String>()
        DataDogProxy.start(context, "example-app-id", "example-client-token", "example", "release",
            "install-1", "instance-1", { viewIds.add(it) }, { sessionIds.add(it) })
        DataDogProxy.startView("Home")
        // Each poll waits up to 10 seconds and returns null if no id arrived in time.
        println("Datadog view id ${viewIds.poll(10, SECONDS)}, session id ${sessionIds.poll(10, SECONDS)}")
        // The session id is also read directly, so it can be compared with the one delivered
        // through the callback.
        println("Datadog getSessionId() ${DataDogProxy.getSessionId()}")
        DataDogProxy.trackTapAction("Volume up", mapOf("side" to "left"))
        // The view is stopped under the same name it was started with.
        DataDogProxy.stopView("Home")
        // No network here: the report is queued on disk.
        BugSnagProxy.notifyException(IllegalStateException("example"), "at Example.Managed.Trace()")
    }
}

/** Prints what a bridge call answered. */
fun <T> show(what: String, result: SuspendableResultKT<T>) = println(
    "$what: " + when (result) {
        is SuspendableResultKT.Success -> "ok ${result.data}"
        is SuspendableResultKT.Failure -> "failed ${result.exception.message}"
    }
)
