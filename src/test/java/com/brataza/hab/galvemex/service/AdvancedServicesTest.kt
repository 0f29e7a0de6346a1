/*
 * Tests the custom-program, equalizer, speech-optimization, advanced speech-optimization and
 * directionality services. setUp connects a fresh system for each test and tearDown resets it.
 * Each test writes through a service, then checks the simulated aid's stored levels, the service's
 * read-back and what the subscribed delegate was told. Writes do not apply while a fitted program
 * is active, so tests first call toCustomProgram.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.BridgeFixture
import com.brataza.hab.galvemex.enums.DirectionalityTypeKT
import com.brataza.hab.galvemex.enums.LoudSoundIntensityKT
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.delegates.IAdvancedSpeechOptimizationEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IDirectionalityEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IEqualizerEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.ISpeechOptimizationEventsDelegateKT
import com.brataza.hab.galvemex.service.models.AdvancedSpeechOptimizationInfoKT
import com.brataza.hab.galvemex.service.models.DirectionalityInfoKT
import com.brataza.hab.galvemex.service.models.EqualizerDataKT
import com.brataza.hab.galvemex.service.models.EqualizerInfoKT
import com.brataza.hab.galvemex.service.models.EqualizerRangeInfoKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationInfoKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationRangeInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedServicesTest {
    private lateinit var system: HearingSystemKT

    @Before
    fun setUp() { system = BridgeFixture.connect() }

    @After
    fun tearDown() = BridgeFixture.reset()

    /**
     * A Success whose data is null also throws, because ?: treats null data like a Failure. The
     * message is the result's own text.
     */
    private fun <T> ok(result: SuspendableResultKT<T>): T =
        (result as? SuspendableResultKT.Success)?.data ?: throw AssertionError("$result")

    private fun <T> refused(result: SuspendableResultKT<T>) =
        assertTrue("$result", result is SuspendableResultKT.Failure)

    /**
     * Defaults to the left aid of the connected pair.
     */
    private fun aid(serial: String = "L-100") = SimulatedHearingAids.aid(serial)

    private fun toCustomProgram() = runBlocking {
        // Makes program 3 active. Its name is My program, and the level writes below only apply
        // once it is active.
        assertTrue(ok(ServiceFactoryKT.getByType<ProgramServiceKT>(ServiceTypeKT.Program)!!.setActive(system, 3)))
    }

    private fun programNames() = runBlocking {
        // Names come from the left aid's list. Fitted programs carry null, so custom names stand
        // out.
        ok(ServiceFactoryKT.getByType<ProgramServiceKT>(ServiceTypeKT.Program)!!.getInfo(system)).leftData!!.map { it.customName }
    }

    @Test
    fun customProgramsAreCreatedUpdatedAndDeleted() = runBlocking {
        val service = ServiceFactoryKT.getByType<CustomProgramServiceKT>(ServiceTypeKT.CustomProgram)!!
        assertTrue(ok(service.isSupported(system)))
        assertTrue(ok(service.create(system, "Walk")))
        // create appends a fourth program named Walk after the three existing ones.
        assertEquals(listOf(null, null, "My program", "Walk"), programNames())
        // update renames the active program, which is now the newly created one, and the right aid
        // shows the new name too.
        assertTrue(ok(service.update(system, "Park walk")))
        assertEquals("Park walk", aid("R-200").activeProgram.customName)
        // Deleting by the new name leaves the three original programs.
        assertTrue(ok(service.delete(system, "Park walk")))
        assertEquals(listOf(null, null, "My program"), programNames())
    }

    @Test
    fun customProgramRequestsTheAidRefuses() = runBlocking {
        val service = ServiceFactoryKT.getByType<CustomProgramServiceKT>(ServiceTypeKT.CustomProgram)!!
        refused(service.update(system, "Automatic")) // the active program is fitted
        // The aid is told to refuse saving, and changed() announces the edit before create is
        // tried.
        aid().canSave = false
        SimulatedHearingAids.changed()
        refused(service.create(system, "Walk"))
        // The refused create must leave the aid with its three programs.
        assertEquals(3, aid().programs.size)
    }

    @Test
    fun equalizerWritesTheBandsIntoTheCustomProgram() = runBlocking {
        val service = ServiceFactoryKT.getByType<EqualizerServiceKT>(ServiceTypeKT.Equalizer)!!
        assertTrue(ok(service.isSupported(system)))
        val levels = mutableListOf<EqualizerInfoKT?>()
        val ranges = mutableListOf<EqualizerRangeInfoKT?>()
        assertTrue(ok(service.subscribe(system, object : IEqualizerEventsDelegateKT {
            override fun onLevelChanged(newLevelInfo: EqualizerInfoKT?) { levels.add(newLevelInfo) }
            override fun onRangeChanged(newRangeInfo: EqualizerRangeInfoKT?) { ranges.add(newRangeInfo) }
        })))
        val range = ok(service.getRanges(system)).rightData!!
        // Treble spans -6.0 to 6.0 in 12 steps, so one step is 1.0.
        assertEquals(listOf(-6.0, 6.0, 12), listOf(range.minTrebleLevel, range.maxTrebleLevel, range.trebleSteps))
        // Subscribing already reported the range, so the delegate holds it without any change
        // having happened.
        assertEquals(12, ranges.last()!!.leftData!!.bassSteps)

        // On a fitted program, set returns Success(false) rather than a Failure, and the aid's
        // bass stays at 0.0.
        assertEquals(false, ok(service.set(system, EqualizerDataKT(2.0, -1.0, 3.0)))) // a fitted program
        assertEquals(0.0, aid().levels["bass"])

        toCustomProgram()
        // The three values of EqualizerDataKT map to bass, middle and treble and reach both aids
        // and the delegate.
        assertTrue(ok(service.set(system, EqualizerDataKT(2.0, -1.0, 3.0))))
        val info = ok(service.getInfo(system)).leftData!!
        assertEquals(listOf(2.0, -1.0, 3.0), listOf(info.bassLevel, info.middleLevel, info.trebleLevel))
        assertEquals(3.0, levels.last()!!.rightData!!.trebleLevel)
        assertEquals(-1.0, aid("R-200").levels["middle"])
    }

    @Test
    fun speechOptimizationSetsTheNoiseReduction() = runBlocking {
        val service = ServiceFactoryKT.getByType<SpeechOptimizationServiceKT>(ServiceTypeKT.SpeechOptimization)!!
        assertTrue(ok(service.isSupported(system)))
        val levels = mutableListOf<SpeechOptimizationInfoKT?>()
        assertTrue(ok(service.subscribe(system, object : ISpeechOptimizationEventsDelegateKT {
            override fun onLevelChanged(newLevelInfo: SpeechOptimizationInfoKT?) { levels.add(newLevelInfo) }
            override fun onRangeChanged(newRangeInfo: SpeechOptimizationRangeInfoKT?) {}
        })))
        val range = ok(service.getRanges(system)).leftData!!
        // Machine noise reduction spans 0.0 to 1.0 in 4 steps, so one step is 0.25 and 0.75 is
        // three steps up.
        assertEquals(listOf(0.0, 1.0, 4), listOf(range.minMachineNoiseReductionLevel, range.maxMachineNoiseReductionLevel, range.machineNoiseReductionSteps))
        toCustomProgram()
        assertTrue(ok(service.set(system, 0.75)))
        // The level is read back on the right side and told to the delegate on the left, so both
        // aids got it.
        assertEquals(0.75, ok(service.getInfo(system)).rightData!!.machineNoiseReductionLevel)
        assertEquals(0.75, levels.last()!!.leftData!!.machineNoiseReductionLevel)
    }

    @Test
    fun advancedSpeechOptimizationSetsTheLoudSoundIntensity() = runBlocking {
        val service = ServiceFactoryKT.getByType<AdvancedSpeechOptimizationServiceKT>(ServiceTypeKT.AdvancedSpeechOptimization)!!
        assertTrue(ok(service.isSupported(system)))
        val levels = mutableListOf<AdvancedSpeechOptimizationInfoKT?>()
        assertTrue(ok(service.subscribe(system, object : IAdvancedSpeechOptimizationEventsDelegateKT {
            override fun onLevelChanged(newLevelInfo: AdvancedSpeechOptimizationInfoKT?) { levels.add(newLevelInfo) }
        })))
        // Before any change the left aid reports balanced.
        assertEquals(LoudSoundIntensityKT.balanced, ok(service.getInfo(system)).leftData!!.loudSoundIntensity)
        toCustomProgram()
        assertTrue(ok(service.set(system, LoudSoundIntensityKT.increaseSoftSoundsModerate)))
        // increaseSoftSoundsModerate is stored on the aid as softLoudNoise 0.5.
        assertEquals(0.5, aid().levels["softLoudNoise"])
        assertEquals(LoudSoundIntensityKT.increaseSoftSoundsModerate, ok(service.getInfo(system)).rightData!!.loudSoundIntensity)
        assertEquals(LoudSoundIntensityKT.increaseSoftSoundsModerate, levels.last()!!.leftData!!.loudSoundIntensity)
    }

    @Test
    fun directionalityFollowsTheSpeechFocus() = runBlocking {
        val service = ServiceFactoryKT.getByType<DirectionalityServiceKT>(ServiceTypeKT.Directionality)!!
        assertTrue(ok(service.isSupported(system)))
        val changes = mutableListOf<DirectionalityInfoKT?>()
        assertTrue(ok(service.subscribe(system, object : IDirectionalityEventsDelegateKT {
            override fun onDirectionalityChanged(newInfo: DirectionalityInfoKT?) { changes.add(newInfo) }
        })))
        // With no change made, the left aid reads as Medium.
        assertEquals(DirectionalityTypeKT.Medium, ok(service.getInfo(system)).leftData!!.directionalityType)
        toCustomProgram()
        assertTrue(ok(service.set(system, DirectionalityTypeKT.Wide)))
        // Wide is stored as speechFocus 1.0, here checked on the right aid.
        assertEquals(1.0, aid("R-200").levels["speechFocus"])
        assertEquals(DirectionalityTypeKT.Wide, ok(service.getInfo(system)).rightData!!.directionalityType)
        assertEquals(DirectionalityTypeKT.Wide, changes.last()!!.leftData!!.directionalityType)
    }

    @Test
    fun directionalityTakesTheNearestTypeBetweenTheLevels() = runBlocking {
        val service = ServiceFactoryKT.getByType<DirectionalityServiceKT>(ServiceTypeKT.Directionality)!!
        // 0.72 and 0.78 lie on either side of the point where the nearest type switches from
        // Medium to Wide. Both aids are set before a single changed().
        for ((level, type) in listOf(0.72 to DirectionalityTypeKT.Medium, 0.78 to DirectionalityTypeKT.Wide)) {
            listOf(aid(), aid("R-200")).forEach { it.levels["speechFocus"] = level }
            SimulatedHearingAids.changed()
            assertEquals(type, ok(service.getInfo(system)).leftData!!.directionalityType)
        }
    }

    @Test
    fun directionalityGetInfoAndSpeechOptimizationSetLeaveNoObserver() = runBlocking {
        toCustomProgram()
        val directionality = ServiceFactoryKT.getByType<DirectionalityServiceKT>(ServiceTypeKT.Directionality)!!
        val speech = ServiceFactoryKT.getByType<SpeechOptimizationServiceKT>(ServiceTypeKT.SpeechOptimization)!!
        // it + 1 gives set values 0.25 and then 0.5. Each round's getInfo and set must remove
        // whatever observer it added.
        repeat(2) { ok(directionality.getInfo(system)); assertTrue(ok(speech.set(system, 0.25 * (it + 1)))) }
        // Logs are cleared after the calls. Any getInfo observer or canUpdate line seen afterwards
        // could only come from an observer still listening when the aids change.
        BridgeFixture.logs.clear()
        listOf(aid(), aid("R-200")).forEach { it.levels["speechFocus"] = 1.0; it.activeProgramId = 1 }
        SimulatedHearingAids.changed()
        assertEquals(emptyList<String>(), BridgeFixture.logs.filter { it.contains("getInfo observer") || it.contains("canUpdate") })
    }
}
