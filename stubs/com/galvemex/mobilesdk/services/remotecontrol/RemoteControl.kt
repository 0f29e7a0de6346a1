// Stand-in for the hearing-aid SDK's remote control services (com.galvemex.mobilesdk.services.remotecontrol),
// which no registry serves: volume, balances, programs and sound settings of the simulated aids.
package com.galvemex.mobilesdk.services.remotecontrol

import com.galvemex.mobilesdk.common.Observable
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.common.SideRelatedPair
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.common.DeviceState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.common.SideIndependentModifier
import com.galvemex.mobilesdk.services.common.SimulatedService
import com.galvemex.mobilesdk.services.common.SimulatedState
import com.galvemex.mobilesdk.services.common.inRange
import com.galvemex.mobilesdk.simulation.SimulatedHearingAid

enum class StreamingSourceType { TV_CONNECTOR, BLUETOOTH_A2DP, MEDIA_STREAMER, ROGER_ADULT_03, ROGER_SCHOOL_02, AIR_STREAM_MIC }

data class StreamingSourceInfo(val sourceInstanceNumber: Int, val sourceType: StreamingSourceType)

enum class FittedProgramType {
    AUTO, CALM, MUSIC, MUSIC_V2, MUTE, MUTE_PROGRAM, CROS_MUTE, ACOUSTIC_TELEVISION, CAR, IN_CAR, DYNAMIC_CAR,
    DYNAMIC_CAR_V2, IN_CAR_BF, TRANSPORTATION, QUIET_RESTAURANT, LOUD_RESTAURANT, TV_T_COIL_MIC,
    PUBLIC_BUILDINGS_T_COIL_MIC, PUBLIC_BUILDINGS_T_COIL_MIC_AMBIENT_BALANCE, PHONE_T_COIL_MIC,
    PHONE_T_COIL_MIC_AMBIENT_BALANCE, OUTDOORS, PHONE, SPEECH_MEDIA_STREAM, MUSIC_MEDIA_STREAM, MEDIA_SENSE_OS,
    SPEECH_IN_MEDIA_SENSE_OS, MUSIC_IN_MEDIA_SENSE_OS, AIR_STREAM_MIC
}

sealed class ProgramType {
    object Fitted : ProgramType()
    object Custom : ProgramType()
    object Factory : ProgramType()
    object OptionalAppProgram : ProgramType()
}

data class Program(
    val id: Int,
    val customName: String?,
    val description: String,
    val type: ProgramType,
    val baseProgramType: FittedProgramType,
    val streamingSourceInfo: StreamingSourceInfo?,
    val canDelete: Boolean,
    val baseProgramId: Int? = null,
    val hasAmbientBalance: Boolean = streamingSourceInfo != null,
    val hasTinnitusNoiser: Boolean = false
)

/** A setting held per side; a request for a side the system lacks, or outside its range, is refused. */
class SideRelatedModifier(private val service: SimulatedService) : SimulatedState {
    val value = Observable(read { it.volume })
    val range = Observable(read { it.volumeRange })
    val available = Observable(service.aids.all { it.volumeRange.steps > 0 })

    private fun <T> read(get: (SimulatedHearingAid) -> T) =
        SideRelatedPair(service.aids.firstOrNull { it.side == Side.LEFT }?.let(get), service.aids.firstOrNull { it.side == Side.RIGHT }?.let(get))

    fun setValue(levels: SideRelatedPair<Double>, onResult: (AsyncResult<Unit, SMError>) -> Unit) =
        service.runRequest(onResult) { write(Side.LEFT, levels.left) ?: write(Side.RIGHT, levels.right) }

    fun setValueLeft(level: Double, onResult: (AsyncResult<Unit, SMError>) -> Unit) =
        service.runRequest(onResult) { write(Side.LEFT, level) }

    fun setValueRight(level: Double, onResult: (AsyncResult<Unit, SMError>) -> Unit) =
        service.runRequest(onResult) { write(Side.RIGHT, level) }

    private fun write(side: Side, level: Double?): SMError? {
        if (level == null) return null
        val aid = service.aids.firstOrNull { it.side == side } ?: return SMError.InvalidRequest("No $side device")
        if (aid.volumeRange.steps == 0 || !inRange(level, aid.volumeRange)) return SMError.InvalidRequest("Volume $level is outside the range")
        aid.volume = level
        return null
    }

    override fun refresh() {
        value.update(read { it.volume })
        range.update(read { it.volumeRange })
        available.update(service.aids.all { it.volumeRange.steps > 0 })
    }
}

class BasicRemoteControlService(pairedDevices: Set<PairedDevice>) : SimulatedService(pairedDevices) {
    val deviceStates = state(object : SimulatedState {
        val states = Observable(readStates())
        override fun refresh() = states.update(readStates())
    }).states

    private fun readStates() = perDevice { if (it.connected) DeviceState.RUNNING else DeviceState.DISCONNECTED }

    val vcVolume = state(SideRelatedModifier(this))
    val crosBalance = state(SideIndependentModifier(this, { it.crosBalance }, { it.crosBalanceRange },
        { aid, v -> aid.crosBalance = v }, { _ -> aids.any { it.crosIdentification != CrosIdentification.NO_CROS } }))
    val ambientBalance = state(SideIndependentModifier(this, { it.ambientBalance }, { it.ambientBalanceRange },
        { aid, v -> aid.ambientBalance = v }, { it.ambientBalanceRange != null }))

    private val programState = state(object : SimulatedState {
        val programs = Observable(lead.programs.toList())
        val activeProgram = Observable(lead.activeProgram)
        override fun refresh() {
            programs.update(lead.programs.toList())
            activeProgram.update(lead.activeProgram)
        }
    })
    val programs: Observable<List<Program>> = programState.programs
    val activatablePrograms: Observable<List<Program>> = programState.programs
    val activeProgram: Observable<Program> = programState.activeProgram

    /** Offered once this service runs. */
    val advancedRemoteControlServiceAvailable = Observable(false)

    private var advanced: AdvancedRemoteControlService? = null
    val advancedRemoteControlService: AdvancedRemoteControlService
        get() = advanced?.takeUnless { it.disposed } ?: AdvancedRemoteControlService(this).also { advanced = it }

    init {
        serviceState.register { advancedRemoteControlServiceAvailable.update(it == ServiceState.RUNNING) }
    }

    fun setActiveProgram(program: Program, onResult: (AsyncResult<Unit, SMError>) -> Unit) = runRequest(onResult) {
        if (lead.programs.none { it.id == program.id }) {
            SMError.InvalidRequest("Unknown program ${program.id}")
        } else {
            aids.forEach { it.activeProgramId = program.id }
            null
        }
    }

    fun delete(program: Program, onResult: (AsyncResult<Unit, SMError>) -> Unit) = runRequest(onResult) {
        val stored = lead.programs.firstOrNull { it.id == program.id }
        if (stored == null || !stored.canDelete) {
            SMError.InvalidRequest("Program ${program.id} cannot be deleted")
        } else {
            aids.forEach { aid ->
                aid.programs.removeAll { it.id == program.id }
                if (aid.activeProgramId == program.id) aid.activeProgramId = aid.programs.first().id
            }
            null
        }
    }
}

/** Offered by a running basic remote control service: sound settings and custom programs. */
class AdvancedRemoteControlService(private val basic: BasicRemoteControlService) :
    SimulatedService(basic.pairedDevices) {
    private val programState = state(object : SimulatedState {
        val canSave = Observable(aids.all { it.canSave })
        val canUpdate = Observable(lead.activeProgram.type is ProgramType.Custom)
        override fun refresh() {
            canSave.update(aids.all { it.canSave })
            canUpdate.update(lead.activeProgram.type is ProgramType.Custom)
        }
    })
    val canSave: Observable<Boolean> = programState.canSave
    val canUpdate: Observable<Boolean> = programState.canUpdate

    val bass = level("bass")
    val middle = level("middle")
    val treble = level("treble")
    val noiseReduction = level("noiseReduction")
    val softLoudNoise = level("softLoudNoise")
    val speechFocus = level("speechFocus")

    private fun level(name: String) = state(SideIndependentModifier(this, { it.levels.getValue(name) },
        { it.levelRanges[name] }, { aid, v -> aid.levels[name] = v }, { it.levelRanges[name] != null }))

    override fun start(onResult: (AsyncResult<Unit, SMError>) -> Unit, onError: (SMError) -> Unit) {
        if (!basic.advancedRemoteControlServiceAvailable.value) {
            onResult(AsyncResult.Failure(SMError.InvalidRequest("Basic remote control is not running")))
        } else {
            super.start(onResult, onError)
        }
    }

    /** Saves the current settings as a new custom program and makes it the active one. */
    fun saveAsNewCustomProgram(name: String, onResult: (AsyncResult<Unit, SMError>) -> Unit) = runRequest(onResult) {
        val base = lead.activeProgram
        if (!canSave.value) {
            SMError.InvalidRequest("The hearing aid cannot save a program")
        } else {
            val id = lead.programs.maxOf { it.id } + 1
            aids.forEach { aid ->
                aid.programs.add(Program(id, name, base.description, ProgramType.Custom, base.baseProgramType,
                    base.streamingSourceInfo, true, base.baseProgramId ?: base.id))
                aid.activeProgramId = id
            }
            null
        }
    }

    /** Keeps the current settings in the active custom program, renamed when a name is given. */
    fun updateActiveCustomProgram(name: String?, onResult: (AsyncResult<Unit, SMError>) -> Unit) = runRequest(onResult) {
        if (!canUpdate.value) {
            SMError.InvalidRequest("The active program is not a custom program")
        } else {
            aids.forEach { aid ->
                val index = aid.programs.indexOfFirst { it.id == aid.activeProgramId }
                if (name != null) aid.programs[index] = aid.programs[index].copy(customName = name)
            }
            null
        }
    }
}
