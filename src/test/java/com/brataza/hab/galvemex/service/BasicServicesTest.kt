/*
 * Tests the volume, CROS balance, program, streaming reader and streaming volume services, plus
 * the feature availability and service activation beneath them, on aids connected through
 * BridgeFixture. One Events object implements all five delegate interfaces and records each
 * callback as a short line, so a test compares the whole sequence it was told. changeAids imitates
 * a change made on the aids themselves. data and error unwrap a result by cast, so a result of the
 * wrong kind fails with ClassCastException.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.BridgeFixture
import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT.*
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.provider.FeatureAvailabilityProvider
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.*
import com.brataza.hab.galvemex.service.models.*
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.simulation.SimulatedHearingAid
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BasicServicesTest {
    /** What the delegates receive, one line per event. */
    class Events : IVolumeEventsDelegateKT, ICrosBalanceEventsDelegateKT, IProgramEventsDelegateKT,
        IStreamingReaderEventsDelegateKT, IStreamingVolumeEventsDelegateKT {
        val seen = mutableListOf<String>()
        /**
         * Both sides' levels go on one line, e.g. "volume 0.2 0.5" for left 0.2 and right 0.5.
         */
        override fun onLevelChanged(newLevelInfo: VolumeInfoKT?) { seen += "volume ${newLevelInfo?.leftData?.level} ${newLevelInfo?.rightData?.level}" }
        override fun onRangeChanged(newRangeInfo: VolumeRangeInfoKT?) { seen += "volumeRange ${newRangeInfo?.leftData?.steps}" }
        override fun onBalanceChanged(newLevelInfo: CrosBalanceInfoKT?) { seen += "cros ${newLevelInfo?.rightData?.balance}" }
        /**
         * The volume and CROS range overloads share a name and are told apart by parameter type.
         */
        override fun onRangeChanged(newRangeInfo: CrosBalanceRangeInfoKT?) { seen += "crosRange ${newRangeInfo?.balanceRange?.steps}" }
        override fun onActiveProgramChanged(newActiveInfoKT: ActiveProgramInfoKT?) { seen += "active ${newActiveInfoKT?.leftData?.id}" }
        override fun onProgramsChanged(newListInfoKT: ProgramInfoKT?) { seen += "programs ${newListInfoKT?.leftData?.map { it.id }}" }
        override fun onSourceInfoChanged(newSourceInfo: StreamingInfoKT?) { seen += "source ${newSourceInfo?.leftData?.sourceInfo?.sourceType}" }
        override fun onLevelChanged(newLevelInfo: StreamingVolumeInfoKT?) { seen += "ambient ${newLevelInfo?.leftData?.level}" }
        override fun onRangeChanged(newRangeInfo: StreamingVolumeRangeInfoKT?) { seen += "ambientRange ${newRangeInfo?.leftData?.steps}" }
    }

    private fun <T : ServiceBaseKT> service(type: ServiceTypeKT): T = ServiceFactoryKT.getByType<T>(type)!!
    private fun <T> SuspendableResultKT<T>.data() = (this as SuspendableResultKT.Success).data
    private fun SuspendableResultKT<*>.error() = (this as SuspendableResultKT.Failure).exception
    private fun changeAids(change: SimulatedHearingAid.() -> Unit) {
        // Every in-range aid is edited before changed() is called once.
        SimulatedHearingAids.inRange().forEach(change)
        SimulatedHearingAids.changed()
    }

    @After
    fun tearDown() = BridgeFixture.reset()

    @Test
    fun volumeReadsSetsOneAndBothSidesAndTellsUntilUnsubscribed() = runBlocking {
        val system = BridgeFixture.connect()
        val volume = service<VolumeServiceKT>(Volume)
        // Only the left aid changes, and the right keeps 0.5.
        changeAids { if (side == Side.LEFT) this.volume = 0.2 }
        val info = volume.getInfo(system).data()
        assertEquals(listOf(0.2, 0.5), listOf(info.leftData?.level, info.rightData?.level))
        assertTrue(BridgeFixture.logs.any { it.contains("getInfo exited with VolumeInfoKT") }) // not the timeout path
        assertEquals(10, volume.getRanges(system).data().rightData?.steps)
        val events = Events()
        // Subscribing tells the current level and range at once, giving the first two lines.
        assertTrue(volume.subscribe(system, events).data())
        assertTrue(volume.set(system, 0.8, DeviceSideKt.Right).data())
        // A null side sets both aids, so one call gives "volume 0.3 0.3".
        assertTrue(volume.set(system, 0.3, null).data())
        assertEquals(listOf("volume 0.2 0.5", "volumeRange 10", "volume 0.2 0.8", "volume 0.3 0.3"), events.seen)
        // 1.5 is rejected as ServiceExecutionFailed and tells the delegate nothing.
        assertTrue(volume.set(system, 1.5, DeviceSideKt.Left).error() is ServiceExecutionFailed)
        volume.unsubscribe()
        volume.set(system, 0.6, DeviceSideKt.Left)
        // After unsubscribe the set reaches no delegate, so the count stays at 4.
        assertEquals(4, events.seen.size)
    }

    @Test
    fun aOneSidedSystemRefusesBothSidesAndTheOtherSide() = runBlocking {
        val system = BridgeFixture.connect(Triple("L-100", Side.LEFT, CrosIdentification.NO_CROS))
        val volume = service<VolumeServiceKT>(Volume)
        // With only a left aid, both a null side and the right side fail with
        // InvalidStateException.
        assertTrue(volume.set(system, 0.3, null).error() is InvalidStateException)
        assertTrue(volume.set(system, 0.3, DeviceSideKt.Right).error() is InvalidStateException)
    }

    @Test
    fun crosBalanceAndVolumeOfTheReceiverOnACrosSystem() = runBlocking {
        val system = BridgeFixture.connect(Triple("L-100", Side.LEFT, CrosIdentification.CROS_TX),
            Triple("R-200", Side.RIGHT, CrosIdentification.CROS_RX))
        val volumeInfo = service<VolumeServiceKT>(Volume).getInfo(system).data()
        // The left aid transmits and the right receives: volume has no left data, while the
        // receiver reports 0.5.
        assertEquals(listOf(null, 0.5), listOf(volumeInfo.leftData, volumeInfo.rightData?.level))
        val cros = service<CrosBalanceServiceKT>(CrosBalance)
        assertEquals(0.5, cros.getInfo(system).data()?.leftData?.balance)
        assertEquals(10, cros.getRanges(system).data()?.balanceRange?.steps)
        val events = Events()
        cros.subscribe(system, events)
        assertTrue(cros.set(system, 0.7).data())
        // 2.0 is rejected and adds no line.
        assertTrue(cros.set(system, 2.0).error() is ServiceExecutionFailed)
        assertEquals(listOf("cros 0.5", "crosRange 10", "cros 0.7"), events.seen)
    }

    @Test
    fun programsListSwitchAndTellTheDelegate() = runBlocking {
        val system = BridgeFixture.connect()
        val programs = service<ProgramServiceKT>(Program)
        // Each aid holds programs 1, 2 and 3, and program 1 is active after connecting.
        assertEquals(listOf(1, 2, 3), programs.getInfo(system).data().rightData?.map { it.id })
        assertEquals(1, programs.getActive(system).data().leftData?.id)
        val events = Events()
        programs.subscribe(system, events)
        assertTrue(programs.setActive(system, 2).data())
        assertEquals(2, programs.getActive(system).data().rightData?.id)
        // An unknown id fails with InvalidStateException and tells the delegate nothing.
        assertTrue(programs.setActive(system, 99).error() is InvalidStateException)
        // Removing the third program on the aids is told as the new list [1, 2].
        changeAids { this.programs.removeAt(2) }
        assertEquals(listOf("active 1", "programs [1, 2, 3]", "active 2", "programs [1, 2]"), events.seen)
    }

    @Test
    fun streamingReaderFollowsTheActiveProgramsSource() = runBlocking {
        val system = BridgeFixture.connect()
        val reader = service<StreamingReaderServiceKT>(StreamingReader)
        assertNull(reader.getInfo(system).data().leftData?.sourceInfo)
        val events = Events()
        reader.subscribe(system, events)
        // Making program 2 active moves the source from null to TV connector instance 1.
        service<ProgramServiceKT>(Program).setActive(system, 2)
        val source = reader.getInfo(system).data().rightData?.sourceInfo
        assertEquals(listOf(StreamingSourceTypeKT.TV_CONNECTOR, 1), listOf(source?.sourceType, source?.sourceInstanceNumber))
        assertEquals(listOf("source null", "source TV_CONNECTOR"), events.seen)
    }

    @Test
    fun streamingVolumeReadsAndSetsTheAmbientBalance() = runBlocking {
        val system = BridgeFixture.connect()
        val ambient = service<StreamingVolumeServiceKT>(StreamingVolume)
        assertEquals(0.5, ambient.getInfo(system).data().rightData?.level)
        // The ambient balance has 8 steps.
        assertEquals(8, ambient.getRanges(system).data().leftData?.steps)
        val events = Events()
        ambient.subscribe(system, events)
        assertTrue(ambient.set(system, 0.25).data())
        assertEquals(listOf("ambient 0.5", "ambientRange 8", "ambient 0.25"), events.seen)
    }

    @Test
    fun isSupportedAnswersFromTheAidsFeatures() = runBlocking {
        val system = BridgeFixture.connect()
        // A zero-step volume range and a missing ambient balance range on the left aid alone are
        // enough to make Volume and StreamingVolume unsupported for the whole system.
        changeAids { if (side == Side.LEFT) { volumeRange = Range(0.0, 1.0, 0); ambientBalanceRange = null } }
        assertEquals(listOf(false, false, false, true, true), listOf(Volume, StreamingVolume, CrosBalance, Program,
            StreamingReader).map { service<ServiceBaseKT>(it).isSupported(system).data() })
    }

    @Test
    fun availabilityFollowsALostVolumeControlAndDisposeReleasesTheObservers() = runBlocking {
        val system = BridgeFixture.connect()
        assertTrue(service<ServiceBaseKT>(Volume).isSupported(system).data())
        changeAids { if (side == Side.LEFT) volumeRange = Range(0.0, 1.0, 0) }
        delay(2600) // a lost volume control is read again after 2.5 s
        assertFalse(service<ServiceBaseKT>(Volume).isSupported(system).data())
        val equalizer = service<ServiceBaseKT>(Equalizer)
        // isSupported is called once before and once after disposing the availability provider.
        equalizer.isSupported(system)
        FeatureAvailabilityProvider.instance.disposeFeatureAvailabilityProvider()
        equalizer.isSupported(system)
        BridgeFixture.logs.clear()
        SdkServiceActivator.instance.stop(SdkServiceType.BasicRemoteControl)
        // Stopping Basic must reach the advanced-availability observer exactly once, so no
        // observer from before dispose is still registered.
        assertEquals(1, BridgeFixture.logs.count { it.contains("advancedRemoteControlServiceAvailable feature state observer called with states: false and snapshot") })
    }

    @Test
    fun activationRules() = runBlocking {
        val system = BridgeFixture.connect()
        val activator = SdkServiceActivator.instance
        val volume = service<VolumeServiceKT>(Volume)
        volume.deactivate(system) // the connection left Basic running
        assertFalse(volume.isActivated(system).data())
        val events = Events()
        volume.subscribe(system, events) // the first call starts Basic
        assertTrue(volume.isActivated(system).data())
        service<ProgramServiceKT>(Program).subscribe(system, events)
        service<StreamingVolumeServiceKT>(StreamingVolume).subscribe(system, events)
        service<StreamingReaderServiceKT>(StreamingReader).subscribe(system, events)
        service<CrosBalanceServiceKT>(CrosBalance).subscribe(system, events)
        val devices = HearingSystemExtensions.matchPairedDevices(system)
        activator.start(SdkServiceType.AdvancedRemoteControl, devices)
        assertTrue(activator.isActivated(SdkServiceType.AdvancedRemoteControl, devices))
        activator.start(SdkServiceType.BasicRemoteControl, devices)
        // Starting Basic while Advanced runs leaves no Advanced service to select.
        assertNull(activator.select(SdkServiceType.AdvancedRemoteControl))
        val told = events.seen.size
        // Deactivating through volume stops Basic, so the following changes to volume, balances
        // and active program reach no delegate.
        assertTrue(volume.deactivate(system).data())
        changeAids { this.volume = 0.1; crosBalance = 0.1; ambientBalance = 0.1; activeProgramId = 2 }
        assertEquals(told, events.seen.size)
        activator.start(SdkServiceType.BasicRemoteControl, devices)
        // start returns each started service, which is kept to check its state after stopAll.
        val started = listOf(SdkServiceType.AdvancedRemoteControl, SdkServiceType.Health, SdkServiceType.Monitoring,
            SdkServiceType.Configuration).map { activator.start(it, devices)!! }
        assertTrue(activator.stopAll())
        // stopAll returns true and leaves Basic unselectable too.
        assertNull(activator.select(SdkServiceType.BasicRemoteControl))
        assertEquals(listOf(true, false, true, true), started.map { it.disposed }) // Health is only stopped
        // All four end STOPPED, Health included, though only Health is left undisposed.
        assertTrue(started.all { it.serviceState.value == ServiceState.STOPPED })
    }
}
