/*
 * Converts between the galvemex mobile SDK's configuration and remote-control types and this app's
 * KT models, mostly as one-to-one enum mappings written as extension functions. The when
 * expressions without an else branch must cover every constant, so adding a constant to either
 * enum makes compilation fail until a branch is added. Program.toProgramDataKT is the one
 * composite conversion: it calls toProgramCategoryKT and toStreamingSourceInfoKT, and
 * toStreamingSourceInfoKT in turn calls toStreamingSourceTypeKT. The JvmName annotation sets the
 * class name that Java callers use to reach these functions as static methods.
 */
@file:JvmName("MapperExtensionsKt")

package com.brataza.hab.galvemex.extensions

import com.brataza.hab.galvemex.enums.ProgramCategoryKT
import com.brataza.hab.galvemex.service.models.CallControlStateKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlFunctionKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlStateKT
import com.brataza.hab.galvemex.service.models.ProgramDataKT
import com.brataza.hab.galvemex.service.models.StreamingSourceInfoKT
import com.brataza.hab.galvemex.service.models.StreamingSourceTypeKT
import com.galvemex.mobilesdk.services.configuration.AcceptEndCallOrAcceptStreamState
import com.galvemex.mobilesdk.services.configuration.DoubleTapAction
import com.galvemex.mobilesdk.services.configuration.TapSensitivity
import com.galvemex.mobilesdk.services.remotecontrol.FittedProgramType
import com.galvemex.mobilesdk.services.remotecontrol.Program
import com.galvemex.mobilesdk.services.remotecontrol.ProgramType
import com.galvemex.mobilesdk.services.remotecontrol.StreamingSourceInfo
import com.galvemex.mobilesdk.services.remotecontrol.StreamingSourceType

/**
 * Maps each of the seven SDK call-control states to the CallControlStateKT constant of the same
 * name, with no else branch.
 */
fun AcceptEndCallOrAcceptStreamState.toCallControlState(): CallControlStateKT {
    return when (this) {
        AcceptEndCallOrAcceptStreamState.NOT_STARTED -> CallControlStateKT.NOT_STARTED
        AcceptEndCallOrAcceptStreamState.READING -> CallControlStateKT.READING
        AcceptEndCallOrAcceptStreamState.ENABLED -> CallControlStateKT.ENABLED
        AcceptEndCallOrAcceptStreamState.DISABLED -> CallControlStateKT.DISABLED
        AcceptEndCallOrAcceptStreamState.MISMATCH -> CallControlStateKT.MISMATCH
        AcceptEndCallOrAcceptStreamState.NOT_AVAILABLE -> CallControlStateKT.NOT_AVAILABLE
        AcceptEndCallOrAcceptStreamState.ERROR -> CallControlStateKT.ERROR
    }
}
/**
 * Maps SDK tap sensitivity to the app's double-tap state; toTapSensitivity below is its exact
 * inverse, so LOW round-trips to LOW.
 */
fun TapSensitivity.toDoubleTapControlState(): DoubleTapControlStateKT {
    return when (this) {
        TapSensitivity.LOW -> DoubleTapControlStateKT.LOW
        TapSensitivity.MEDIUM -> DoubleTapControlStateKT.MEDIUM
        TapSensitivity.HIGH -> DoubleTapControlStateKT.HIGH
    }
}
fun DoubleTapControlStateKT.toTapSensitivity(): TapSensitivity {
    return when (this) {
        DoubleTapControlStateKT.LOW -> TapSensitivity.LOW
        DoubleTapControlStateKT.MEDIUM -> TapSensitivity.MEDIUM
        DoubleTapControlStateKT.HIGH -> TapSensitivity.HIGH
    }
}

/**
 * Builds a ProgramDataKT by copying the Program's plain fields and deriving the rest; each of the
 * four is-flags is an is-check on type against one ProgramType subtype.
 */
fun Program.toProgramDataKT(): ProgramDataKT {
    // name prefers customName and falls back to description only when customName is null, so
    // customName null with description "Music" gives name "Music". A null streamingSourceInfo
    // stays null through the safe call.
    return ProgramDataKT(
        baseProgramId = this.baseProgramId,
        canDelete = this.canDelete,
        name = this.customName ?: this.description,
        customName = this.customName,
        description = this.description,
        hasAmbientBalance = this.hasAmbientBalance,
        hasTinnitusNoiser = this.hasTinnitusNoiser,
        id = this.id,
        isCustom = this.type is ProgramType.Custom,
        isFitted = this.type is ProgramType.Fitted,
        isFactory = this.type is ProgramType.Factory,
        isOptional = this.type is ProgramType.OptionalAppProgram,
        programCategory = this.baseProgramType.toProgramCategoryKT(),
        streamingSourceInfo = this.streamingSourceInfo?.toStreamingSourceInfoKT()
    )
}

/**
 * Copies sourceInstanceNumber unchanged and converts sourceType through toStreamingSourceTypeKT;
 * toProgramDataKT calls it only when streamingSourceInfo is non-null.
 */
fun StreamingSourceInfo.toStreamingSourceInfoKT(): StreamingSourceInfoKT {
    return StreamingSourceInfoKT(
        sourceInstanceNumber = this.sourceInstanceNumber,
        sourceType = this.sourceType.toStreamingSourceTypeKT()
    )
}

/**
 * One-to-one mapping of the six SDK streaming source types to same-named KT constants.
 */
fun StreamingSourceType.toStreamingSourceTypeKT(): StreamingSourceTypeKT {
    return when (this) {
        StreamingSourceType.TV_CONNECTOR -> StreamingSourceTypeKT.TV_CONNECTOR
        StreamingSourceType.BLUETOOTH_A2DP -> StreamingSourceTypeKT.BLUETOOTH_A2DP
        StreamingSourceType.MEDIA_STREAMER -> StreamingSourceTypeKT.MEDIA_STREAMER
        StreamingSourceType.ROGER_ADULT_03 -> StreamingSourceTypeKT.ROGER_ADULT_03
        StreamingSourceType.ROGER_SCHOOL_02 -> StreamingSourceTypeKT.ROGER_SCHOOL_02
        StreamingSourceType.AIR_STREAM_MIC -> StreamingSourceTypeKT.AIR_STREAM_MIC
    }
}

/**
 * Groups many SDK fitted program types into coarser categories. Unlike the other mappers here it
 * has an else branch, so any type not listed, including ones added to the SDK later, becomes Other
 * instead of breaking the build. For example, DYNAMIC_CAR_V2 becomes Traffic and MUSIC_V2 becomes
 * Music.
 */
fun FittedProgramType.toProgramCategoryKT(): ProgramCategoryKT {
    return when (this) {
        FittedProgramType.AUTO -> ProgramCategoryKT.Normal
        FittedProgramType.MUSIC, FittedProgramType.MUSIC_V2 -> ProgramCategoryKT.Music
        FittedProgramType.MUTE, FittedProgramType.MUTE_PROGRAM, FittedProgramType.CROS_MUTE -> ProgramCategoryKT.Mute
        FittedProgramType.ACOUSTIC_TELEVISION -> ProgramCategoryKT.Television
        FittedProgramType.CAR, FittedProgramType.IN_CAR, FittedProgramType.DYNAMIC_CAR, FittedProgramType.DYNAMIC_CAR_V2, FittedProgramType.IN_CAR_BF, FittedProgramType.TRANSPORTATION -> ProgramCategoryKT.Traffic
        FittedProgramType.QUIET_RESTAURANT, FittedProgramType.LOUD_RESTAURANT -> ProgramCategoryKT.Restaurant
        // Telecoil covers the TV, public-building and phone T-coil variants, including the
        // ambient-balance ones; plain PHONE goes to Telephone instead.
        FittedProgramType.TV_T_COIL_MIC, FittedProgramType.PUBLIC_BUILDINGS_T_COIL_MIC, FittedProgramType.PUBLIC_BUILDINGS_T_COIL_MIC_AMBIENT_BALANCE, FittedProgramType.PHONE_T_COIL_MIC, FittedProgramType.PHONE_T_COIL_MIC_AMBIENT_BALANCE -> ProgramCategoryKT.Telecoil
        FittedProgramType.OUTDOORS -> ProgramCategoryKT.Outdoors
        FittedProgramType.PHONE -> ProgramCategoryKT.Telephone
        // This AIR_STREAM_MIC is the FittedProgramType constant, separate from
        // StreamingSourceType.AIR_STREAM_MIC in toStreamingSourceTypeKT.
        FittedProgramType.SPEECH_MEDIA_STREAM,
        FittedProgramType.MUSIC_MEDIA_STREAM,
        FittedProgramType.MEDIA_SENSE_OS,
        FittedProgramType.SPEECH_IN_MEDIA_SENSE_OS,
        FittedProgramType.MUSIC_IN_MEDIA_SENSE_OS,
        FittedProgramType.AIR_STREAM_MIC -> ProgramCategoryKT.Streaming
        else -> ProgramCategoryKT.Other
    }
}

fun DoubleTapControlFunctionKT.toDoubleTapAction(): DoubleTapAction {
    return when (this) {
        DoubleTapControlFunctionKT.NONE -> DoubleTapAction.NONE
        DoubleTapControlFunctionKT.STREAMPAUSERESUME -> DoubleTapAction.STREAMPAUSERESUME
        DoubleTapControlFunctionKT.VOICEASSISTANT -> DoubleTapAction.VOICEASSISTANT
    }
}

fun DoubleTapAction.toDoubleTapControlFunctionKT(): DoubleTapControlFunctionKT {
    return when (this) {
        DoubleTapAction.NONE -> DoubleTapControlFunctionKT.NONE
        DoubleTapAction.STREAMPAUSERESUME -> DoubleTapControlFunctionKT.STREAMPAUSERESUME
        DoubleTapAction.VOICEASSISTANT -> DoubleTapControlFunctionKT.VOICEASSISTANT
    }
}
