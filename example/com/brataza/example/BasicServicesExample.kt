/*
 * Exercises the volume, program, streaming reader and ambient balance services on a connected
 * system, printing each answer through show or println. One anonymous object implements the
 * volume, program and streaming reader delegate interfaces and is handed to all three
 * subscriptions. Volume is subscribed, read and set, then unsubscribed before programs and the
 * streaming reader are subscribed, so only the events of the block in progress are printed. The
 * ambient balance is only read and set, with no subscription.
 */
package com.brataza.example

import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.ProgramServiceKT
import com.brataza.hab.galvemex.service.StreamingReaderServiceKT
import com.brataza.hab.galvemex.service.StreamingVolumeServiceKT
import com.brataza.hab.galvemex.service.VolumeServiceKT
import com.brataza.hab.galvemex.service.delegates.IProgramEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IStreamingReaderEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IVolumeEventsDelegateKT
import com.brataza.hab.galvemex.service.models.ActiveProgramInfoKT
import com.brataza.hab.galvemex.service.models.ProgramInfoKT
import com.brataza.hab.galvemex.service.models.StreamingInfoKT
import com.brataza.hab.galvemex.service.models.VolumeInfoKT
import com.brataza.hab.galvemex.service.models.VolumeRangeInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import kotlinx.coroutines.runBlocking

/** Reads and sets the volume per side and both, switches programs, reads the streaming source and ambient balance. */
fun runBasicServices(system: HearingSystemKT) = runBlocking {
    // One object implements all three delegate interfaces, so the same instance is passed to each
    // subscribe call below. Each callback prints only the fields it needs.
    val delegate = object : IVolumeEventsDelegateKT, IProgramEventsDelegateKT, IStreamingReaderEventsDelegateKT {
        override fun onLevelChanged(newLevelInfo: VolumeInfoKT?) =
            println("  onLevelChanged: left ${newLevelInfo?.leftData?.level} right ${newLevelInfo?.rightData?.level}")
        override fun onRangeChanged(newRangeInfo: VolumeRangeInfoKT?) =
            println("  onRangeChanged: left ${newRangeInfo?.leftData?.minLevel}..${newRangeInfo?.leftData?.maxLevel} in ${newRangeInfo?.leftData?.steps} steps")
        override fun onActiveProgramChanged(newActiveInfoKT: ActiveProgramInfoKT?) =
            println("  onActiveProgramChanged: ${newActiveInfoKT?.leftData?.id} ${newActiveInfoKT?.leftData?.description}")
        override fun onProgramsChanged(newListInfoKT: ProgramInfoKT?) =
            println("  onProgramsChanged: ${newListInfoKT?.leftData?.map { it.id }}")
        override fun onSourceInfoChanged(newSourceInfo: StreamingInfoKT?) =
            println("  onSourceInfoChanged: ${newSourceInfo?.leftData?.sourceInfo?.sourceType}")
    }

    val volume = ServiceFactoryKT.getByType<VolumeServiceKT>(ServiceTypeKT.Volume)!!
    // show prints ok with the data, or failed with the exception message.
    show("volume supported", volume.isSupported(system))
    show("volume subscribe", volume.subscribe(system, delegate))
    (volume.getInfo(system) as? SuspendableResultKT.Success)?.data?.let {
        println("volume: left ${it.leftData?.level} right ${it.rightData?.level}")
    }
    // Only the left side is targeted here.
    show("volume set left 0.8", volume.set(system, 0.8, DeviceSideKt.Left))
    // A null side is passed here, which the label describes as setting both sides.
    show("volume set both 0.3", volume.set(system, 0.3, null))
    // 1.5 is sent on purpose. The label marks it as outside the range, and show prints whichever
    // result comes back.
    show("volume set left 1.5 (outside the range)", volume.set(system, 1.5, DeviceSideKt.Left))
    // Volume events stop here, before the program and streaming listeners are added.
    volume.unsubscribe()

    val programs = ServiceFactoryKT.getByType<ProgramServiceKT>(ServiceTypeKT.Program)!!
    val reader = ServiceFactoryKT.getByType<StreamingReaderServiceKT>(ServiceTypeKT.StreamingReader)!!
    (programs.getInfo(system) as? SuspendableResultKT.Success)?.data?.let {
        println("programs: ${it.leftData?.map { p -> "${p.id} ${p.description}" }}")
    }
    // The same delegate object now serves program events, and on the next line streaming source
    // events.
    show("programs subscribe", programs.subscribe(system, delegate))
    show("streaming reader subscribe", reader.subscribe(system, delegate))
    show("set active program 2", programs.setActive(system, 2))
    (reader.getInfo(system) as? SuspendableResultKT.Success)?.data?.leftData?.sourceInfo?.let {
        println("streaming source: ${it.sourceType} #${it.sourceInstanceNumber}")
    }
    // 99 is passed as a program id, and whichever result the service returns, ok or failed, is
    // printed through show.
    show("set active program 99", programs.setActive(system, 99))
    programs.unsubscribe()
    reader.unsubscribe()

    // The StreamingVolumeServiceKT is held as ambient, and its level is printed as the ambient
    // balance.
    val ambient = ServiceFactoryKT.getByType<StreamingVolumeServiceKT>(ServiceTypeKT.StreamingVolume)!!
    (ambient.getInfo(system) as? SuspendableResultKT.Success)?.data?.let { println("ambient balance: ${it.leftData?.level}") }
    (ambient.getRanges(system) as? SuspendableResultKT.Success)?.data?.let {
        println("ambient balance range: ${it.leftData?.minLevel}..${it.leftData?.maxLevel} in ${it.leftData?.steps} steps")
    }
    // Setting 0.25 goes through show, so both outcomes print.
    show("ambient balance set 0.25", ambient.set(system, 0.25))
}
