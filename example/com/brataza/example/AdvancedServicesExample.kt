/*
 * Drives the equalizer, noise reduction, loud sound, directionality and custom program services
 * against one connected hearing system, printing every answer. Each service is fetched from
 * ServiceFactoryKT by its ServiceTypeKT and unwrapped with !!, so a service missing from the
 * factory stops the run with a NullPointerException. The equalizer and directionality listeners
 * are registered first, so the set calls that follow can print their events. Both listeners are
 * removed at the end. Reads use an as? Success cast, so a failed read prints null or nothing
 * instead of throwing.
 */
package com.brataza.example

import com.brataza.hab.galvemex.enums.DirectionalityTypeKT
import com.brataza.hab.galvemex.enums.LoudSoundIntensityKT
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.AdvancedSpeechOptimizationServiceKT
import com.brataza.hab.galvemex.service.CustomProgramServiceKT
import com.brataza.hab.galvemex.service.DirectionalityServiceKT
import com.brataza.hab.galvemex.service.EqualizerServiceKT
import com.brataza.hab.galvemex.service.ProgramServiceKT
import com.brataza.hab.galvemex.service.SpeechOptimizationServiceKT
import com.brataza.hab.galvemex.service.delegates.IDirectionalityEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IEqualizerEventsDelegateKT
import com.brataza.hab.galvemex.service.models.DirectionalityInfoKT
import com.brataza.hab.galvemex.service.models.EqualizerDataKT
import com.brataza.hab.galvemex.service.models.EqualizerInfoKT
import com.brataza.hab.galvemex.service.models.EqualizerRangeInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import kotlinx.coroutines.runBlocking

/** Switches to a custom program, sets the sound settings and manages custom programs, printing each answer. */
fun runAdvancedServices(system: HearingSystemKT): Unit = runBlocking {
    // Each lookup pairs a service class with its ServiceTypeKT, and !! turns a null lookup into an
    // immediate NullPointerException.
    val programs = ServiceFactoryKT.getByType<ProgramServiceKT>(ServiceTypeKT.Program)!!
    val equalizer = ServiceFactoryKT.getByType<EqualizerServiceKT>(ServiceTypeKT.Equalizer)!!
    val speech = ServiceFactoryKT.getByType<SpeechOptimizationServiceKT>(ServiceTypeKT.SpeechOptimization)!!
    // The loud sound intensity below is read and set through this
    // AdvancedSpeechOptimizationServiceKT.
    val loudSound = ServiceFactoryKT.getByType<AdvancedSpeechOptimizationServiceKT>(ServiceTypeKT.AdvancedSpeechOptimization)!!
    val directionality = ServiceFactoryKT.getByType<DirectionalityServiceKT>(ServiceTypeKT.Directionality)!!
    val custom = ServiceFactoryKT.getByType<CustomProgramServiceKT>(ServiceTypeKT.CustomProgram)!!
    // The whole SuspendableResultKT is printed through its string form, whether it is a Success or
    // a Failure.
    println("equalizer supported: ${equalizer.isSupported(system)}")

    // This delegate prints only the left side's fields, so the right side of each event is not
    // shown.
    equalizer.subscribe(system, object : IEqualizerEventsDelegateKT {
        override fun onLevelChanged(newLevelInfo: EqualizerInfoKT?) =
            println("  equalizer event: bass ${newLevelInfo?.leftData?.bassLevel} middle ${newLevelInfo?.leftData?.middleLevel} treble ${newLevelInfo?.leftData?.trebleLevel}")
        override fun onRangeChanged(newRangeInfo: EqualizerRangeInfoKT?) =
            println("  equalizer range event: bass ${newRangeInfo?.leftData?.minBassLevel}..${newRangeInfo?.leftData?.maxBassLevel}")
    })
    directionality.subscribe(system, object : IDirectionalityEventsDelegateKT {
        override fun onDirectionalityChanged(newInfo: DirectionalityInfoKT?) =
            println("  directionality event: ${newInfo?.leftData?.directionalityType}")
    })

    // The same levels are sent twice, once while the fitted program 1 is active and once after
    // switching to custom program 3, so the two printed results can be compared.
    println("equalizer set in the fitted program 1: ${equalizer.set(system, EqualizerDataKT(2.0, -1.0, 3.0))}")
    println("switch to custom program 3: ${programs.setActive(system, 3)}")
    println("equalizer set: ${equalizer.set(system, EqualizerDataKT(2.0, -1.0, 3.0))}")
    (equalizer.getInfo(system) as? SuspendableResultKT.Success)?.data?.leftData?.let {
        println("equalizer left: bass ${it.bassLevel} middle ${it.middleLevel} treble ${it.trebleLevel}")
    }
    println("noise reduction set 0.75: ${speech.set(system, 0.75)}")
    // Only the left side's level is printed; a failed read prints null.
    println("noise reduction: ${(speech.getInfo(system) as? SuspendableResultKT.Success)?.data?.leftData?.machineNoiseReductionLevel}")
    println("loud sound intensity set: ${loudSound.set(system, LoudSoundIntensityKT.increaseSoftSoundsModerate)}")
    println("loud sound intensity: ${(loudSound.getInfo(system) as? SuspendableResultKT.Success)?.data?.leftData?.loudSoundIntensity}")
    println("directionality set Wide: ${directionality.set(system, DirectionalityTypeKT.Wide)}")
    println("directionality: ${(directionality.getInfo(system) as? SuspendableResultKT.Success)?.data?.leftData?.directionalityType}")

    // The custom program is created as 'Walk', updated with the name 'Park walk', and then deleted
    // under that second name.
    println("create custom program 'Walk': ${custom.create(system, "Walk")}")
    println("update it as 'Park walk': ${custom.update(system, "Park walk")}")
    // customName ?: description shows the custom name when one is set and the program description
    // otherwise. The list is printed before and after the delete so its effect can be seen.
    println("programs: ${(programs.getInfo(system) as? SuspendableResultKT.Success)?.data?.leftData?.map { "${it.id} ${it.customName ?: it.description}" }}")
    println("delete 'Park walk': ${custom.delete(system, "Park walk")}")
    println("programs: ${(programs.getInfo(system) as? SuspendableResultKT.Success)?.data?.leftData?.map { "${it.id} ${it.customName ?: it.description}" }}")
    // Both subscriptions are dropped before returning, so their delegates stop printing during the
    // examples that follow.
    equalizer.unsubscribe()
    directionality.unsubscribe()
    // The block ends with Unit, so runBlocking yields Unit rather than the last unsubscribe
    // result.
    Unit
}
