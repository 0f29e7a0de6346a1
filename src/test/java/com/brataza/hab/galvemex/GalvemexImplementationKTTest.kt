/*
 * Tests the bridge's entry point against simulated hearing aids under Robolectric. It covers SDK
 * start-up and logging, consent persistence, the service cache, detection, connection,
 * reconnection, disconnection and forgetting, and connection-loss events. It also covers the
 * failures when Bluetooth is off, a credential is missing, the SDK is unconfigured, or a system
 * matches no aid. Most tests begin with BridgeFixture.start or connect, and tearDown resets the
 * fixture so nothing leaks between tests. Two tests change the private static isConfigured flag
 * through reflection and must leave a configured SDK behind.
 */
package com.brataza.hab.galvemex

import android.bluetooth.BluetoothAdapter
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import com.brataza.hab.galvemex.delegates.AppEventDelegateKT
import com.brataza.hab.galvemex.enums.ConnectionProgressStateKT
import com.brataza.hab.galvemex.enums.ServiceStateKT
import com.brataza.hab.galvemex.enums.SystemTypeKT
import com.brataza.hab.galvemex.exceptions.pairing.ConnectionFailed
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.ConsentProviderImpl
import com.brataza.hab.galvemex.model.HearingDeviceKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.VolumeServiceKT
import com.brataza.hab.galvemex.utils.CancellationTokenKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.requiredinterface.Consent
import com.galvemex.mobilesdk.requiredinterface.ConsentObserver
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalvemexImplementationKTTest {
    /**
     * Serial, side and CROS role of the two aids that form a plain binaural system, in the form
     * detect takes.
     */
    private val left = Triple("L-100", Side.LEFT, CrosIdentification.NO_CROS)
    private val right = Triple("R-200", Side.RIGHT, CrosIdentification.NO_CROS)

    @After
    fun tearDown() = BridgeFixture.reset()

    @Test
    fun startConfiguresTheSdkOnceAndLogsThroughTheDelegate() {
        BridgeFixture.start()
        val sdk = GalvemexMobile.shared
        // A second start must keep the same shared SDK instance rather than build another.
        BridgeFixture.start()
        assertSame(sdk, GalvemexMobile.shared)
        Thread.sleep(300) // the SDK's log lines travel through coroutines
        assertTrue(BridgeFixture.logs.any { it.contains("initializeSDK called") })
        // The SDK's own start-up line reaches the delegate with its data items, so its
        // configuration shows up as key=value text.
        assertTrue(BridgeFixture.logs.any { it.startsWith("Info GalvemexMobile") && it.contains("apiBaseUrl=http://localhost:8080/api/") })
    }

    @Test
    fun consentsArePersistedAndObserversTold() {
        val provider = ConsentProviderImpl(RuntimeEnvironment.getApplication())
        val told = mutableListOf<List<Consent>>()
        provider.registerConsentObserver(object : ConsentObserver {
            override fun onConsentChanged(consents: List<Consent>) { told.add(consents.toList()) }
        })
        // Withdrawing ANALYTICS must tell the observer exactly once, with HEALTH_DATA and
        // REMOTE_SUPPORT left in that order.
        provider.withdrawConsent(Consent.ANALYTICS)
        assertEquals(listOf(Consent.HEALTH_DATA, Consent.REMOTE_SUPPORT), told.single())
        // A new provider on the same application reads the same list, which shows the withdrawal
        // was stored and not only held by the first provider.
        assertEquals(told.single(), ConsentProviderImpl(RuntimeEnvironment.getApplication()).getConsents())
    }

    @Test
    fun serviceFactoryCachesOneServicePerType() {
        val volume = ServiceFactoryKT.getByType<VolumeServiceKT>(ServiceTypeKT.Volume)
        assertSame(volume, ServiceFactoryKT.getByType<VolumeServiceKT>(ServiceTypeKT.Volume))
        // Asking for TapControl as a VolumeServiceKT gives null rather than throwing.
        assertNull(ServiceFactoryKT.getByType<VolumeServiceKT>(ServiceTypeKT.TapControl))
        ServiceFactoryKT.clearServicesReferences()
        // After clearing, the factory builds a new instance, so a reference kept from before no
        // longer matches.
        assertFalse(volume === ServiceFactoryKT.getByType<VolumeServiceKT>(ServiceTypeKT.Volume))
    }

    @Test
    fun detectionGroupsAidsAndReportsDisappearanceUntilCancelled() {
        BridgeFixture.start()
        SimulatedHearingAids.putInRange("L-100", Side.LEFT, 7)
        SimulatedHearingAids.putInRange("R-200", Side.RIGHT, 7)
        val detection = BridgeFixture.Detection()
        val token = CancellationTokenKT()
        val provider = GalvemexImplementationKT.getDetectionProvider()
        provider.detectInstruments(detection, token)
        // Discovery is still running after detectInstruments returns and stays so until the token
        // is cancelled.
        assertEquals(ServiceStateKT.RUNNING, provider.getDiscoveryServiceState())
        val system = detection.systems.last().single()
        assertEquals(listOf("L-100", "R-200"), listOf(system.leftDevice?.serialNumber, system.rightDevice?.serialNumber))
        assertEquals(SystemTypeKT.Binaural, system.currentSystemType)
        // Taking R-200 out of range reports it as disappeared and regroups L-100 alone as a
        // monaural system.
        SimulatedHearingAids.takeOutOfRange("R-200")
        assertEquals("R-200", detection.disappeared.single().serialNumber)
        assertEquals(SystemTypeKT.Monaural, detection.systems.last().single().currentSystemType)
        val next = BridgeFixture.Detection() // a second run while discovery runs takes over its events
        provider.detectInstruments(next, CancellationTokenKT())
        // The first delegate's count is taken before R-300 appears. It must not grow, which shows
        // only the newer delegate now receives events.
        val toldFirst = detection.systems.size
        SimulatedHearingAids.putInRange("R-300", Side.RIGHT, 9)
        assertEquals(toldFirst, detection.systems.size)
        // Each system gives its left serial, or its right one if it has no left. The set {L-100,
        // R-300} therefore means two separate systems, because one binaural system would give only
        // L-100.
        assertEquals(setOf("L-100", "R-300"), next.systems.last().map { (it.leftDevice ?: it.rightDevice)?.serialNumber }.toSet())
        // Cancelling the first token ends the run that the second delegate now owns: the second
        // delegate gets onDetectionCompleted and discovery stops.
        token.cancel()
        assertTrue(next.completed)
        assertEquals(ServiceStateKT.STOPPED, provider.getDiscoveryServiceState())
    }

    @Test
    fun connectPairsBothSidesAndConnects() = runBlocking {
        BridgeFixture.start()
        val progress = BridgeFixture.Progress()
        val provider = GalvemexImplementationKT.getConnectionProvider()
        val result = provider.connectInstrument(BridgeFixture.detect(left, right), progress)
        val system = (result as SuspendableResultKT.Success).data
        assertEquals("R-200", system.rightDevice?.serialNumber)
        // Progress must go through pairing, each side, both sides and then connected, in exactly
        // this order with no repeats.
        assertEquals(
            listOf(ConnectionProgressStateKT.PAIRING, ConnectionProgressStateKT.PAIRED_LEFT,
                ConnectionProgressStateKT.PAIRED_RIGHT, ConnectionProgressStateKT.PAIRED_BOTH, ConnectionProgressStateKT.CONNECTED),
            progress.states
        )
        // The connected system was stored and reads back with both serials.
        val persisted = (provider.getPersistedHearingSystem() as SuspendableResultKT.Success).data!!
        assertEquals(listOf("L-100", "R-200"), listOf(persisted.leftDevice?.serialNumber, persisted.rightDevice?.serialNumber))
        val reconnect = BridgeFixture.Progress()
        assertEquals(SuspendableResultKT.Success(com.brataza.hab.galvemex.enums.ConnectionStateKT.CONNECTED),
            provider.connectPersistedHearingSystem(persisted, reconnect))
        assertEquals(listOf(ConnectionProgressStateKT.CONNECTED), reconnect.states)
    }

    @Test
    fun disconnectAndForgetLetAConnectFollow() = runBlocking {
        val system = BridgeFixture.connect()
        val provider = GalvemexImplementationKT.getConnectionProvider()
        // After disconnecting, the same system object connects again, here with no progress
        // delegate.
        assertEquals(SuspendableResultKT.Success(true), provider.disconnectInstrument())
        assertTrue(provider.connectInstrument(system, null) is SuspendableResultKT.Success)
        // After forgetting, no system is stored, and the next connect needs a fresh detection.
        assertEquals(SuspendableResultKT.Success(true), provider.forgetHearingSystem())
        assertNull((provider.getPersistedHearingSystem() as SuspendableResultKT.Success).data)
        assertTrue(provider.connectInstrument(BridgeFixture.detect(left, right), null) is SuspendableResultKT.Success)
    }

    @Test
    fun aConnectionDropIsLostThenResumed() {
        BridgeFixture.connect()
        val events = mutableListOf<String>()
        GalvemexImplementationKT.setEventDelegate(object : AppEventDelegateKT() {
            override fun onConnectionLost() { events.add("lost") }
            override fun onConnectionResumed() { events.add("resumed") }
            override fun onGenericEvent() { events.add("generic") }
        })
        // Dropping and restoring R-200 must give exactly one lost and one resumed event, with no
        // generic event.
        SimulatedHearingAids.dropConnection("R-200")
        SimulatedHearingAids.restoreConnection("R-200")
        assertEquals(listOf("lost", "resumed"), events)
        // Broadcasting the adapter's switch to STATE_OFF must count as a further loss of
        // connection.
        GalvemexImplementationKT.getConnectionProvider().context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // Idling the main looper delivers the broadcast before the events are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("lost", "resumed", "lost"), events)
        // Clearing the delegate keeps this test's listener out of later tests.
        GalvemexImplementationKT.setEventDelegate(null)
    }

    @Test
    fun aDiscoveryThatCannotStartReachesTheDelegate() {
        BridgeFixture.start()
        // Switching Bluetooth off after start makes the next discovery fail, and the failure
        // reaches onDetectionException with this exact message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val detection = BridgeFixture.Detection()
        GalvemexImplementationKT.getDetectionProvider().detectInstruments(detection, CancellationTokenKT())
        assertEquals("Bluetooth is off", detection.errors.single().message)
    }

    @Test
    fun aMissingKeyThrowsAndLeavesTheSdkUnconfigured() {
        val configured = GalvemexImplementationKT::class.java.getDeclaredField("isConfigured").apply { isAccessible = true }
        // The flag is cleared first, so a false value afterwards shows initializeSDK did not set
        // it.
        configured.setBoolean(null, false)
        val apk = File.createTempFile("credentials", ".zip")
        // The zip holds the shipped credentials file at the same asset path, with every line
        // containing key="client_secret" blanked.
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/credentials/template/prod_credentials.xml"))
            val shipped = RuntimeEnvironment.getApplication().assets.open("credentials/template/prod_credentials.xml").reader().readText()
            // The line's text is removed but its line break stays, since . in the regex does not
            // match a newline.
            zip.write(shipped.replace(Regex(".*key=\"client_secret\".*"), "").toByteArray())
        }
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        // Only the assets come from the altered zip; everything else comes from the real
        // application.
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
        try {
            GalvemexImplementationKT.initializeSDK(context, BridgeFixture.logger)
            fail("initializeSDK accepted credentials without client_secret")
        } catch (expected: NullPointerException) {
            assertFalse(configured.getBoolean(null))
        } finally {
            // Starting again in finally restores a configured SDK for the following tests, whether
            // or not the expected exception came.
            BridgeFixture.start()
        }
    }

    @Test(expected = IllegalStateException::class)
    fun providersRefuseToServeBeforeTheSdkIsConfigured() {
        BridgeFixture.start()
        val configured = GalvemexImplementationKT::class.java.getDeclaredField("isConfigured").apply { isAccessible = true }
        configured.setBoolean(null, false)
        try {
            GalvemexImplementationKT.getDetectionProvider()
        } finally {
            // Restoring the flag in finally keeps later tests working while the expected exception
            // leaves this method.
            configured.setBoolean(null, true)
        }
    }

    @Test
    fun aSystemThatMatchesNoDiscoveredDeviceFailsToConnect() = runBlocking {
        BridgeFixture.start()
        // A monaural system built by hand around serial X-1, which no simulated aid has.
        val stranger = HearingSystemKT(HearingDeviceKT(null, 7, null, null, null, null, "X-1"), null,
            SystemTypeKT.Monaural, SystemTypeKT.Monaural)
        val result = GalvemexImplementationKT.getConnectionProvider().connectInstrument(stranger, null)
        // The failure comes back as a Failure result holding ConnectionFailed, not as a thrown
        // exception.
        assertTrue((result as SuspendableResultKT.Failure).exception is ConnectionFailed)
    }
}
