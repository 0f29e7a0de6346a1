/*
 * Waits for per-side volume data by registering a listener on the basic remote control service's
 * volume value. It completes the receiving deferred with a VolumeInfoKT once both sides are marked
 * as taken. The caller owns the taken flags and data slots through Ref objects, so values read
 * before waiting and values read inside the listener share the same slots. Each update fills only
 * sides still missing. Any completion of the deferred, including cancellation, unregisters the
 * listener.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.service.models.VolumeDataKT
import com.brataza.hab.galvemex.service.models.VolumeInfoKT
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

internal fun CompletableDeferred<VolumeInfoKT>.observeVolumeInfo(
    isLeftMandatory: Boolean,
    didLeftTaken: Ref.BooleanRef,
    leftVolumeDataKT: Ref.ObjectRef<VolumeDataKT?>,
    volumeService: VolumeServiceKT,
    isRightMandatory: Boolean,
    didRightTaken: Ref.BooleanRef,
    rightVolumeDataKT: Ref.ObjectRef<VolumeDataKT?>
) {
    // The !! throws NullPointerException when the activator yields no service for this type,
    // before any listener is registered.
    val basicRemoteControlService =
        SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService

    val callbackToken =
        basicRemoteControlService.vcVolume.value.register { volume ->

            if (isLeftMandatory && !didLeftTaken.element) {
                // A null read leaves the flag false and the value read before the wait, so the next
                // volume update retries this side.
                volumeService.readVolumeData(Side.LEFT, volume)?.let { leftVolumeDataKT.element = it; didLeftTaken.element = true }
            }

            // For a side that isn't mandatory, the caller must have set its flag to true
            // beforehand, or the deferred never completes.
            if (isRightMandatory && !didRightTaken.element) {
                volumeService.readVolumeData(Side.RIGHT, volume)?.let { rightVolumeDataKT.element = it; didRightTaken.element = true }
            }

            // Complete only once both sides are marked as taken
            if (didLeftTaken.element && didRightTaken.element) {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    VolumeServiceKT::class.java.name,
                    "getInfo exited with VolumeInfoKT",
                    null
                )
                // Updates that arrive after completion but before unregistering call complete
                // again, which has no effect on an already completed deferred.
                complete(VolumeInfoKT(leftVolumeDataKT.element, rightVolumeDataKT.element))
            }
        }

    invokeOnCompletion {
        callbackToken.unregister()
    }
}
