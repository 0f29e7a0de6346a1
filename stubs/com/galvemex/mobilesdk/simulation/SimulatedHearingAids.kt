// Part of the stand-in for the hearing-aid SDK: the hearing aids it talks to, simulated in memory.
// A caller puts aids in range, takes them out of range or drops and restores their connection;
// the SDK stand-in's services read and change each aid's state here.
package com.galvemex.mobilesdk.simulation

import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.configuration.AcceptEndCallOrAcceptStreamState
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.common.SimulatedState
import com.galvemex.mobilesdk.services.configuration.DoubleTapAction
import com.galvemex.mobilesdk.services.configuration.TapSensitivity
import com.galvemex.mobilesdk.services.remotecontrol.FittedProgramType
import com.galvemex.mobilesdk.services.remotecontrol.Program
import com.galvemex.mobilesdk.services.remotecontrol.ProgramType
import com.galvemex.mobilesdk.services.remotecontrol.StreamingSourceInfo
import com.galvemex.mobilesdk.services.remotecontrol.StreamingSourceType
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** One simulated hearing aid and everything it holds. */
class SimulatedHearingAid(
    val serialNumber: String,
    val side: Side,
    val binauralGroupId: Int?,
    val crosIdentification: CrosIdentification
) {
    var inRange = true
    var connected = true

    var volume = 0.5
    var volumeRange = Range(0.0, 1.0, 10)
    var crosBalance = 0.5
    val crosBalanceRange = Range(0.0, 1.0, 10)
    var ambientBalance = 0.5
    var ambientBalanceRange: Range<Double>? = Range(0.0, 1.0, 8)

    val programs = mutableListOf(
        Program(1, null, "Automatic", ProgramType.Fitted, FittedProgramType.AUTO, null, false),
        Program(2, null, "TV", ProgramType.Fitted, FittedProgramType.ACOUSTIC_TELEVISION,
            StreamingSourceInfo(1, StreamingSourceType.TV_CONNECTOR), false),
        Program(3, "My program", "Automatic", ProgramType.Custom, FittedProgramType.AUTO, null, true, baseProgramId = 1)
    )
    var activeProgramId = 1

    /** Equalizer bands, noise reduction, soft/loud noise and speech focus, by name. */
    val levels = mutableMapOf("bass" to 0.0, "middle" to 0.0, "treble" to 0.0,
        "noiseReduction" to 0.0, "softLoudNoise" to 0.0, "speechFocus" to 0.5)
    val levelRanges = mutableMapOf("bass" to Range(-6.0, 6.0, 12), "middle" to Range(-6.0, 6.0, 12),
        "treble" to Range(-6.0, 6.0, 12), "noiseReduction" to Range(0.0, 1.0, 4),
        "softLoudNoise" to Range(-1.0, 1.0, 4), "speechFocus" to Range(0.0, 1.0, 2))
    var canSave = true

    var batteryLevel = 80
    var batterySupported = true
    var wearingSeconds = 3600
    var lastReset = Date(0)
    var acceptCallSupported = true
    var acceptCallState = AcceptEndCallOrAcceptStreamState.DISABLED
    var tapControlSupported = true
    var tapSensitivity = TapSensitivity.MEDIUM
    var doubleTapAction = DoubleTapAction.NONE

    val activeProgram get() = programs.first { it.id == activeProgramId }
}

/** The aids in this simulated world, and the SDK objects that follow them. */
object SimulatedHearingAids {
    private val aids = CopyOnWriteArrayList<SimulatedHearingAid>()
    private val watchers = CopyOnWriteArrayList<SimulatedState>()
    internal val rangeListeners = CopyOnWriteArrayList<(SimulatedHearingAid, Boolean) -> Unit>()

    fun putInRange(
        serialNumber: String,
        side: Side,
        binauralGroupId: Int?,
        crosIdentification: CrosIdentification = CrosIdentification.NO_CROS
    ): SimulatedHearingAid {
        val aid = aids.firstOrNull { it.serialNumber == serialNumber }
            ?: SimulatedHearingAid(serialNumber, side, binauralGroupId, crosIdentification).also { aids.add(it) }
        aid.inRange = true
        rangeListeners.forEach { it(aid, true) }
        return aid
    }

    fun takeOutOfRange(serialNumber: String) {
        val aid = aid(serialNumber)
        aid.inRange = false
        aid.connected = false
        rangeListeners.forEach { it(aid, false) }
        changed()
    }

    fun dropConnection(serialNumber: String) {
        aid(serialNumber).connected = false
        changed()
    }

    fun restoreConnection(serialNumber: String) {
        aid(serialNumber).apply { connected = inRange }
        changed()
    }

    /** Applies a change made by hand to an aid's state, so that observers hear of it. */
    fun changed() = watchers.forEach { it.refresh() }

    /** Removes every aid. */
    fun clear() = aids.clear()

    fun aid(serialNumber: String): SimulatedHearingAid =
        aids.firstOrNull { it.serialNumber == serialNumber } ?: throw IllegalArgumentException("No aid $serialNumber")

    fun inRange(): List<SimulatedHearingAid> = aids.filter { it.inRange }

    internal fun watch(state: SimulatedState) = watchers.add(state)
    internal fun unwatch(state: SimulatedState) = watchers.remove(state)
}
