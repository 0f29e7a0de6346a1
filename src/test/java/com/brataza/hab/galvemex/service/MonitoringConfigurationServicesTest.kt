/*
 * Checks the battery, usage, call-control and double-tap services against simulated hearing aids
 * reached through BridgeFixture. Each test connects a system, changes the global
 * SimulatedHearingAids state and reads the service results or counts delegate notifications. Every
 * notification assertion runs right after change() returns, so delivery is expected to be
 * synchronous. The tests also show pairs of services with one lifetime: deactivating Usage ends
 * battery notifications, and deactivating DoubleTapControl ends call-control notifications.
 * BridgeFixture holds state for the whole process, so tearDown must reset it after each test.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.BridgeFixture
import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IBatteryEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.ICallControlEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IDoubleTapControlEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IUsageEventsDelegateKT
import com.brataza.hab.galvemex.service.models.BatteryInfoKT
import com.brataza.hab.galvemex.service.models.CallControlInfoKT
import com.brataza.hab.galvemex.service.models.CallControlStateKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlFunctionKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlInfoKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlStateKT
import com.brataza.hab.galvemex.service.models.UsageInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.configuration.AcceptEndCallOrAcceptStreamState
import com.galvemex.mobilesdk.services.configuration.DoubleTapAction
import com.galvemex.mobilesdk.services.configuration.TapSensitivity
import com.galvemex.mobilesdk.simulation.SimulatedHearingAid
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitoringConfigurationServicesTest {
    /**
     * Resets the shared fixture so connections, aid edits and logs don't carry into the next test.
     */
    @After
    fun tearDown() = BridgeFixture.reset()

    /**
     * Casting to Success throws ClassCastException on a Failure, so any failed call fails the test
     * at that point.
     */
    private fun <T> ok(result: SuspendableResultKT<T>) = (result as SuspendableResultKT.Success).data
    /**
     * getByType returns a nullable service, and !! fails the test at once if the factory has none
     * for the type.
     */
    private fun <T : ServiceBaseKT> service(type: ServiceTypeKT) = ServiceFactoryKT.getByType<T>(type)!!
    /**
     * Edits the named aid in place and then calls changed(); the assertions that follow rely on
     * subscribers being told before this returns.
     */
    private fun change(serial: String, edit: SimulatedHearingAid.() -> Unit) {
        SimulatedHearingAids.aid(serial).edit()
        SimulatedHearingAids.changed()
    }

    @Test
    fun batteryGivesEachSideAndTellsChangesUntilMonitoringStops() = runBlocking {
        val system = BridgeFixture.connect()
        // Only the right aid is changed, so the left keeps the fixture's level of 80 seen in the
        // next assertion.
        change("R-200") { batteryLevel = 60 }
        val battery = service<BatteryServiceKT>(ServiceTypeKT.Battery)
        assertEquals(true, ok(battery.isSupported(system)))
        val info = ok(battery.getInfo(system))
        assertEquals(listOf(80, 60), listOf(info.leftData?.levelPercentage, info.rightData?.levelPercentage))
        val seen = mutableListOf<Int?>()
        // The delegate records only the left level, so seen.last() reflects the most recent
        // left-side change.
        ok(battery.subscribe(system, object : IBatteryEventsDelegateKT {
            override fun onBatteryChanged(newBatteryInfoKT: BatteryInfoKT?) { seen.add(newBatteryInfoKT?.leftData?.levelPercentage) }
        }))
        change("L-100") { batteryLevel = 50 }
        assertEquals(50, seen.last())
        // Turning battery off on one aid alone is enough to make isSupported report false for the
        // system.
        change("R-200") { batterySupported = false }
        assertEquals(false, ok(battery.isSupported(system)))
        ok(service<UsageServiceKT>(ServiceTypeKT.Usage).deactivate(system)) // stops Monitoring
        // Any notification after this point would grow seen, so the count must stay equal once
        // monitoring has ended.
        val told = seen.size
        change("L-100") { batteryLevel = 40 }
        assertEquals(told, seen.size)
    }

    @Test
    fun usageGivesEachSideWearingTimeAndTellsChanges() = runBlocking {
        val system = BridgeFixture.connect()
        // Left keeps the fixture default of 3600 seconds and right becomes 7200, giving the pair
        // [3600, 7200].
        change("R-200") { wearingSeconds = 7200 }
        val usage = service<UsageServiceKT>(ServiceTypeKT.Usage)
        assertEquals(true, ok(usage.isSupported(system)))
        val info = ok(usage.getInfo(system))!!
        assertEquals(listOf(3600, 7200), listOf(info.leftData?.secondsSinceLastReset, info.rightData?.secondsSinceLastReset))
        val seen = mutableListOf<UsageInfoKT?>()
        ok(usage.subscribe(system, object : IUsageEventsDelegateKT {
            override fun onUsageChanged(newUsageInfoKT: UsageInfoKT?) { seen.add(newUsageInfoKT) }
        }))
        // Subscribing delivers exactly one event with the current info before any change is made.
        assertEquals(7200, seen.single()?.rightData?.secondsSinceLastReset)
        change("L-100") { wearingSeconds = 7260 }
        assertEquals(7260, seen.last()?.leftData?.secondsSinceLastReset)
        // unsubscribe takes no system argument, and after it a later wearing-time change adds
        // nothing to seen.
        ok(usage.unsubscribe())
        val told = seen.size
        change("L-100") { wearingSeconds = 7320 }
        assertEquals(told, seen.size)
    }

    @Test
    fun callControlIsSetAndTellsChangesUntilConfigurationStops() = runBlocking {
        val system = BridgeFixture.connect()
        val callControl = service<CallControlServiceKT>(ServiceTypeKT.CallControl)
        assertEquals(true, ok(callControl.isSupported(system)))
        // The fixture starts call control as DISABLED.
        assertEquals(CallControlStateKT.DISABLED, ok(callControl.getInfo(system)).rightData?.state)
        val seen = mutableListOf<CallControlStateKT?>()
        ok(callControl.subscribe(system, object : ICallControlEventsDelegateKT {
            override fun onStateChanged(newCallControlInfoKT: CallControlInfoKT?) { seen.add(newCallControlInfoKT?.leftData?.state) }
        }))
        // set(system, true) writes ENABLED to the aid; the left-side state then comes back through
        // the subscriber.
        assertEquals(true, ok(callControl.set(system, true)))
        assertEquals(AcceptEndCallOrAcceptStreamState.ENABLED, SimulatedHearingAids.aid("R-200").acceptCallState)
        assertEquals(CallControlStateKT.ENABLED, seen.last())
        ok(service<DoubleTapControlServiceKT>(ServiceTypeKT.DoubleTapControl).deactivate(system)) // stops Configuration
        val told = seen.size
        change("L-100") { acceptCallState = AcceptEndCallOrAcceptStreamState.DISABLED }
        assertEquals(told, seen.size)
    }

    /**
     * Covers getInfo while an aid is in the READING state: the call waits until the state settles,
     * then stops listening for later changes.
     */
    @Test
    fun callControlWaitsOutReadingAndThenStopsListening() = runBlocking {
        val system = BridgeFixture.connect()
        val callControl = service<CallControlServiceKT>(ServiceTypeKT.CallControl)
        // The first read completes normally before any aid is put into READING.
        ok(callControl.getInfo(system))
        change("L-100") { acceptCallState = AcceptEndCallOrAcceptStreamState.READING }
        BridgeFixture.logs.clear()
        // Under runBlocking the async body only starts once this coroutine yields, which the loop
        // below does.
        val pending = async { callControl.getInfo(system) }
        // Yields until the log shows getInfo has entered and is waiting, so the change that
        // follows is the one it must observe.
        while (BridgeFixture.logs.none { it.contains("getInfo called") }) yield()
        // Moving out of READING is what lets the pending getInfo finish with ENABLED.
        change("L-100") { acceptCallState = AcceptEndCallOrAcceptStreamState.ENABLED }
        assertEquals(CallControlStateKT.ENABLED, ok(pending.await()).leftData?.state)
        BridgeFixture.logs.clear()
        change("L-100") { acceptCallState = AcceptEndCallOrAcceptStreamState.DISABLED }
        // A further change after getInfo has returned must not log another exit, showing its
        // listener was removed.
        assertEquals(emptyList<String>(), BridgeFixture.logs.filter { it.contains("getInfo exited") })
    }

    @Test
    fun doubleTapFunctionAndSensitivityAreSetPerSide() = runBlocking {
        val system = BridgeFixture.connect()
        val doubleTap = service<DoubleTapControlServiceKT>(ServiceTypeKT.DoubleTapControl)
        assertEquals(true, ok(doubleTap.isSupported(system)))
        val info = ok(doubleTap.getInfo(system))
        // Defaults are function NONE and sensitivity MEDIUM on both sides.
        assertEquals(DoubleTapControlFunctionKT.NONE, info.leftData?.assignedFunction)
        assertEquals(DoubleTapControlStateKT.MEDIUM, info.rightData?.state)
        val seen = mutableListOf<DoubleTapControlInfoKT?>()
        ok(doubleTap.subscribe(system, object : IDoubleTapControlEventsDelegateKT {
            override fun onStateChanged(newTapControlInfoKT: DoubleTapControlInfoKT?) { seen.add(newTapControlInfoKT) }
        }))
        // The function is set only on the left and sensitivity only on the right, so the aid
        // checks below confirm each write hit just its own side.
        assertEquals(true, ok(doubleTap.setTapFunction(system, DoubleTapControlFunctionKT.VOICEASSISTANT, DeviceSideKt.Left)))
        assertEquals(true, ok(doubleTap.setSensitivity(system, DoubleTapControlStateKT.HIGH, DeviceSideKt.Right)))
        val left = SimulatedHearingAids.aid("L-100")
        val right = SimulatedHearingAids.aid("R-200")
        assertEquals(listOf(DoubleTapAction.VOICEASSISTANT, DoubleTapAction.NONE), listOf(left.doubleTapAction, right.doubleTapAction))
        assertEquals(listOf(TapSensitivity.MEDIUM, TapSensitivity.HIGH), listOf(left.tapSensitivity, right.tapSensitivity))
        // The last notification carries both sides, with each side's new value.
        assertEquals(DoubleTapControlFunctionKT.VOICEASSISTANT, seen.last()?.leftData?.assignedFunction)
        assertEquals(DoubleTapControlStateKT.HIGH, seen.last()?.rightData?.state)
    }

    @Test
    fun tapWritesAreRefusedForAMissingSideOrAnAidWithoutTheFeature() = runBlocking {
        // Connects only a left, non-CROS aid, so the system has no right side.
        val system = BridgeFixture.connect(Triple("L-100", Side.LEFT, CrosIdentification.NO_CROS))
        val doubleTap = service<DoubleTapControlServiceKT>(ServiceTypeKT.DoubleTapControl)
        val missingSide = doubleTap.setTapFunction(system, DoubleTapControlFunctionKT.NONE, DeviceSideKt.Right)
        // Writing to an absent side returns a Failure carrying InvalidStateException instead of
        // throwing.
        assertTrue((missingSide as SuspendableResultKT.Failure).exception is InvalidStateException)
        change("L-100") { tapControlSupported = false }
        assertEquals(false, ok(doubleTap.isSupported(system)))
        val unsupported = doubleTap.setTapFunction(system, DoubleTapControlFunctionKT.NONE, DeviceSideKt.Left)
        // When the feature is off, setTapFunction fails with a message containing "not supported".
        assertTrue((unsupported as SuspendableResultKT.Failure).exception.message!!.contains("not supported"))
        // setSensitivity behaves differently here: it succeeds and returns false instead of
        // failing.
        assertEquals(false, ok(doubleTap.setSensitivity(system, DoubleTapControlStateKT.LOW, DeviceSideKt.Left)))
    }
}
