/*
 * Wraps the BasicRemoteControl native service as the Volume service. It covers activation, reading
 * current levels and ranges, setting levels, and forwarding change events to one delegate.
 * getInfo, getRanges, set and subscribe go through the base class's execute, whose block receives
 * the hearing system's paired devices; the Internal methods then fetch the native service from
 * SdkServiceActivator and work on its vcVolume. Because every Internal method dereferences
 * select(...)!!, activate must have succeeded first, or the call fails with the service's wrapped
 * exception. The two handle...Internal methods merge change data into latestInfo and
 * latestRangeInfo and pass those cached objects to the delegate that subscribe stores.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.internals.extensions.withResultTimeout
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IVolumeEventsDelegateKT
import com.brataza.hab.galvemex.service.models.VolumeDataKT
import com.brataza.hab.galvemex.service.models.VolumeInfoKT
import com.brataza.hab.galvemex.service.models.VolumeRangeDataKT
import com.brataza.hab.galvemex.service.models.VolumeRangeInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.common.SideRelatedPair
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

/**
 * Holds per-instance subscription state (delegate, observer tokens, cached info), so one instance
 * serves one subscriber at a time; a second subscribe replaces the first.
 */
class VolumeServiceKT : ServiceBaseKT() {
    /**
     * Identifies this service to the base class and appears in every ServiceExecutionFailed and
     * ServiceSubscriptionFailed it raises.
     */
    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.Volume

    /**
     * The native service type that activation, deactivation and every select(...) call in this
     * class refer to.
     */
    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.BasicRemoteControl

    /**
     * Set only by subscribeInternal and cleared by unsubscribe; while it is null, the change
     * handlers still update the caches but notify no one.
     */
    private var volumeEventsDelegate: IVolumeEventsDelegateKT? = null
    /**
     * Cache that handleLevelChangedInternal fills one side at a time, so a side missing from an
     * event keeps its last known value.
     */
    private var latestInfo: VolumeInfoKT? = null
    /**
     * Shared by getRangesInternal, which replaces it wholesale, and handleRangeChangedInternal,
     * which edits it in place; the object returned by getRanges is therefore changed by later
     * range events.
     */
    private var latestRangeInfo: VolumeRangeInfoKT? = null

    /**
     * Observer tokens keyed by VOLUME_OBSERVER_TOKEN_KEY and VOLUME_RANGE_OBSERVER_TOKEN_KEY, so a
     * re-registration overwrites rather than adds; unsubscribe releases every stored token and
     * empties the map.
     */
    private var subscriptionObserverTokens: MutableMap<String, ObserverToken?> =
        linkedMapOf()

    suspend fun registerObservers() {
    }

    /**
     * Checks if the Volume Service is activated on the given hearing system
     */
    override suspend fun isActivated(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "isActivated called",
            null
        )
        return try {
            // Only the devices matched to this hearing system are checked, so a service running
            // for other devices does not count.
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            val result: Boolean =
                SdkServiceActivator.instance.isActivated(SdkServiceType.BasicRemoteControl, pairedDevices)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "isActivated exited with $result",
                null
            )
            // Both conditions must hold: the activator reports the service active, and an instance
            // can be selected. The value logged just above is the activator's answer alone and may
            // be true while this returns false.
            SuspendableResultKT.Success(
                result && SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null
            )
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - isActivated failure",
                null
            )
            // Exceptions are returned as Failure rather than thrown, so callers must inspect the
            // result.
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Activates the volume service on the given hearing system
     */
    override suspend fun activate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "activate called",
            null
        )
        return try {
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            // The return value of start is not used; success is judged afterwards by whether
            // select yields an instance.
            SdkServiceActivator.instance.start(
                SdkServiceType.BasicRemoteControl,
                pairedDevices
            )
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "service activated:  " + (SdkServiceActivator.instance.select(
                    SdkServiceType.BasicRemoteControl
                ) != null),
                null
            )
            SuspendableResultKT.Success(SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - activate failure",
                null
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Deactivates the volume service
     */
    override suspend fun deactivate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "deactivate called",
            null
        )
        return try {
            // hearingSystem is not consulted; the service type is stopped as a whole, and the
            // activator's boolean is passed through unchanged.
            val result: Boolean = SdkServiceActivator.instance.stop(SdkServiceType.BasicRemoteControl)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "service deactivation successfully completed:  $result",
                null
            )
            SuspendableResultKT.Success(result)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - deactivate failure",
                null
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Reads current volume information
     * @param hearingSystem  Represents the hearing system
     * @return {@link VolumeInfoKT} Result containing volume info
     **/
    suspend fun getInfo(hearingSystem: HearingSystemKT): SuspendableResultKT<VolumeInfoKT> =
        execute(hearingSystem) { pairedDevices: Set<PairedDevice> ->
            getInfoInternal(pairedDevices)
        }

    /**
     * Reads each usable side's current level directly from vcVolume, then waits up to
     * EXECUTION_TIMEOUT_MILLIS for the observer to report. Partial data already read is returned
     * if that wait is cancelled, as long as every usable side has a value.
     */
    private suspend fun getInfoInternal(pairedDevices: Set<PairedDevice>): VolumeInfoKT {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "getInfo called",
            null
        )
        // Any device whose CROS identification is not the NO_CROS instance marks the whole system
        // as CROS; the check uses reference identity.
        val hasCrosSystem = pairedDevices.any {
            it.crosIdentification.value !== CrosIdentification.NO_CROS
        }
        // In a CROS system, a side counts only if its first device on that side is the receiver.
        // For example, left CROS_TX and right CROS_RX gives hasLeft false and hasRight true;
        // without CROS, simply being paired is enough.
        val hasLeft = pairedDevices.any { it.side == Side.LEFT } &&
                (
                    !hasCrosSystem ||
                        pairedDevices.find { it.side === Side.LEFT }?.crosIdentification?.value === CrosIdentification.CROS_RX
                    )
        val hasRight = pairedDevices.any { it.side == Side.RIGHT } &&
                (
                    !hasCrosSystem ||
                        pairedDevices.find { it.side === Side.RIGHT }?.crosIdentification?.value === CrosIdentification.CROS_RX
                    )
        // Ref holders are passed by reference to observeVolumeInfo, so values stored through them
        // stay visible to the timeout handler below.
        val volumeLeftData = Ref.ObjectRef<VolumeDataKT?>()
        val volumeRightData = Ref.ObjectRef<VolumeDataKT?>()
        // These flags start as true for sides that are not paired, so the observer never waits on
        // them.
        val didLeftTaken = Ref.BooleanRef().apply { element = !hasLeft }
        val didRightTaken = Ref.BooleanRef().apply { element = !hasRight }

        return try {
            // The native value is a left/right pair of nullable doubles; readVolumeData keeps only
            // the requested side, so a null level leaves the holder null.
            if (hasLeft) volumeLeftData.element =
                readVolumeData(
                    Side.LEFT,
                    (
                        SdkServiceActivator.instance.select(
                            SdkServiceType.BasicRemoteControl
                        )!! as BasicRemoteControlService
                        )
                        .vcVolume.value.value
                )
            if (hasRight) volumeRightData.element =
                readVolumeData(
                    Side.RIGHT,
                    (
                        SdkServiceActivator.instance.select(
                            SdkServiceType.BasicRemoteControl
                        )!! as BasicRemoteControlService
                        )
                        .vcVolume.value.value
                )
            // The observer gets the flags, the holders and this service, and is bounded by the
            // 4000 ms timeout.
            withResultTimeout(EXECUTION_TIMEOUT_MILLIS) {
                // completes once every available side has reported its volume
                it.observeVolumeInfo(
                    hasLeft, didLeftTaken, volumeLeftData, this@VolumeServiceKT,
                    hasRight, didRightTaken, volumeRightData
                )
            }
        } catch (ex: CancellationException) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "CancellationException - getInfo check timed out",
                null
            )
            // data already read for every available side is still returned
            if ((!hasLeft || volumeLeftData.element != null) && (!hasRight || volumeRightData.element != null)) {
                return VolumeInfoKT(volumeLeftData.element, volumeRightData.element)
            }
            throw ServiceExecutionFailed(
                serviceType,
                "Cannot load service data. Operation cancelled due timeout."
            )
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - getInfo failure",
                null
            )
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * Returns null when the requested side's value is null. The repeated !! is needed because the
     * pair's fields cannot be smart-cast after the null check.
     */
    internal fun readVolumeData(
        side: Side,
        sidePairValues: SideRelatedPair<Double?>
    ): VolumeDataKT? {
        return when (side) {
            Side.LEFT -> if (sidePairValues.left != null) VolumeDataKT(
                sidePairValues.left!!
            ) else null

            Side.RIGHT -> if (sidePairValues.right != null) VolumeDataKT(
                sidePairValues.right!!
            ) else null
        }
    }

    /**
     * Reads current volume ranges information
     * @param hearingSystem Represents the hearing system
     * @return {@link VolumeRangeInfoKT}
     **/
    suspend fun getRanges(hearingSystem: HearingSystemKT): SuspendableResultKT<VolumeRangeInfoKT> =
        execute(hearingSystem) { pairedDevices: Set<PairedDevice> ->
            getRangesInternal(pairedDevices)
        }

    /**
     * Builds ranges only for paired sides, without the CROS filtering that getInfoInternal
     * applies. A paired side whose native range is null still yields a VolumeRangeDataKT, with
     * null min, max and steps.
     */
    private fun getRangesInternal(pairedDevices: Set<PairedDevice>): VolumeRangeInfoKT {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "getRanges called",
                null
            )
            return try {
                val hasLeft = pairedDevices.any { it.side == Side.LEFT }
                val hasRight = pairedDevices.any { it.side == Side.RIGHT }
                val volume =
                    (
                        SdkServiceActivator.instance.select(
                            SdkServiceType.BasicRemoteControl
                        )!! as BasicRemoteControlService
                        )
                        .vcVolume

                val leftVolumeRangeData = if (hasLeft) VolumeRangeDataKT(
                    volume.range.value.left?.min,
                    volume.range.value.left?.max,
                    volume.range.value.left?.steps
                ) else null
                val rightVolumeRangeData = if (hasRight) VolumeRangeDataKT(
                    volume.range.value.right?.min,
                    volume.range.value.right?.max,
                    volume.range.value.right?.steps
                ) else null

                // The whole cache is replaced, discarding any side values merged earlier by
                // handleRangeChangedInternal.
                latestRangeInfo = VolumeRangeInfoKT(
                    leftVolumeRangeData,
                    rightVolumeRangeData
                )
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    VolumeServiceKT::class.java.name,
                    "getRanges exited with VolumeRangeInfoKT",
                    null
                )
                return latestRangeInfo as VolumeRangeInfoKT
            } catch (ex: Exception) {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Error,
                    VolumeServiceKT::class.java.name,
                    ex.message ?: "Exception - getRanges failure",
                    null
                )
                throw ServiceExecutionFailed(serviceType, ex.message)
            }
        }

    /**
     * side selects one ear; null sets both ears to the same level, which only succeeds when both
     * sides are paired.
     */
    suspend fun set(
        hearingSystem: HearingSystemKT,
        level: Double,
        side: DeviceSideKt?
    ): SuspendableResultKT<Boolean> =
        execute(hearingSystem) { pairedDevices: Set<PairedDevice> ->
            setInternal(pairedDevices, level, side)
        }

    /**
     * Sets volume level to desired value on desired side
     * @param pairedDevices Represents the hearing system paired devices set
     * @param level double value of the volume level
     * @param side {@link DeviceSideKt}, or null for both sides
     * @return {@link Boolean} indicates the operation is successfully completed
     * @throws InvalidStateException if the desired side is not specified for the hearing system
     **/
    private suspend fun setInternal(
        pairedDevices: Set<PairedDevice>,
        level: Double,
        side: DeviceSideKt?
    ): Boolean {
        if (side != null) {
            // await suspends until the returned deferred is completed and rethrows its exception
            // if it was completed exceptionally, including the failures completed before the
            // native call was even made.
            return setIndividualInternal(pairedDevices, level, side).await()
        } else {
            return setCoupledInternal(pairedDevices, level).await()
        }
    }

    /**
     * Not suspending: every failure is delivered through the returned deferred rather than thrown.
     * On success, the deferred is handed to the side's callback together with this service.
     */
    private fun setIndividualInternal(
        pairedDevices: Set<PairedDevice>,
        level: Double,
        side: DeviceSideKt
    ): CompletableDeferred<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "setIndividual called",
            null
        )
        val deferredResult = CompletableDeferred<Boolean>()
        try {
            val hasLeft = pairedDevices.any { it.side == Side.LEFT }
            val hasRight = pairedDevices.any { it.side == Side.RIGHT }
            val volume =
                (
                    SdkServiceActivator.instance.select(
                        SdkServiceType.BasicRemoteControl
                    )!! as BasicRemoteControlService
                    )
                    .vcVolume
            // Any DeviceSideKt other than Left is treated as the right side.
            if (side == DeviceSideKt.Left) {
                if (hasLeft)
                    volume.setValueLeft(level, SetIndividualLeftCallback(deferredResult, this))
                else {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Error,
                        VolumeServiceKT::class.java.name,
                        "No specified side available.",
                        null
                    )
                    // A requested side that is not paired fails with InvalidStateException of type
                    // HearingSystem; no native call is made.
                    deferredResult.completeExceptionally(
                        InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "No specified side available."
                        )
                    )
                }
            } else {
                if (hasRight)
                    volume.setValueRight(level, SetIndividualRightCallback(deferredResult, this))
                else {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Error,
                        VolumeServiceKT::class.java.name,
                        "No specified side available.",
                        null
                    )
                    deferredResult.completeExceptionally(
                        InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "No specified side available."
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - setIndividual failure",
                null
            )
            deferredResult.completeExceptionally(ServiceExecutionFailed(serviceType, ex.message))
        }
        return deferredResult
    }

    private fun setCoupledInternal(pairedDevices: Set<PairedDevice>, level: Double): CompletableDeferred<Boolean> {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "setCoupled called",
                null
            )
            val deferredResult = CompletableDeferred<Boolean>()
            try {
                val hasLeft = pairedDevices.any { it.side == Side.LEFT }
                val hasRight = pairedDevices.any { it.side == Side.RIGHT }
                // Both sides must be paired. The same level is sent to both, e.g. level 0.5
                // becomes the pair (0.5, 0.5) in one setValue call.
                if (hasLeft && hasRight) {
                    (
                        SdkServiceActivator.instance.select(
                            SdkServiceType.BasicRemoteControl
                        )!! as BasicRemoteControlService
                        )
                        .vcVolume.setValue(
                            SideRelatedPair(level, level),
                            SetCoupledCallback(deferredResult, this)
                        )
                } else {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Error,
                        VolumeServiceKT::class.java.name,
                        "Not is coupled system.",
                        null
                    )
                    // A single-sided system fails with InvalidStateException of type SystemType,
                    // not HearingSystem as in the individual path.
                    deferredResult.completeExceptionally(
                        InvalidStateException(
                            InvalidStateException.ExcType.SystemType,
                            "Not is coupled system."
                        )
                    )
                }
            } catch (ex: Exception) {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Error,
                    VolumeServiceKT::class.java.name,
                    ex.message ?: "Exception - setCoupled failure",
                    null
                )
                deferredResult.completeExceptionally(ServiceExecutionFailed(serviceType, ex.message))
            }
            return deferredResult
        }

    /**
     * The paired devices are ignored; execute is used for its hearing-system handling only.
     */
    suspend fun subscribe(
        hearingSystem: HearingSystemKT,
        delegate: IVolumeEventsDelegateKT?
    ): SuspendableResultKT<Boolean> =
        execute(hearingSystem) { _: Set<PairedDevice> ->
            subscribeInternal(delegate)
        }

    /**
     * Activates streaming volume data and registers the callback/delegate where events will be raised
     * @param delegate {@link IVolumeEventsDelegateKT} instance used for raising events
     * @return {@link Boolean} false when no delegate is given
     * @throws ServiceSubscriptionFailed if the subscription fails
     **/
    private suspend fun subscribeInternal(
        delegate: IVolumeEventsDelegateKT?
    ): Boolean {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "subscribe called",
            null
        )
        return try {
            // Any existing subscription is torn down first, and unsubscribe's own result is
            // discarded. Passing a null delegate therefore clears an existing subscription and
            // returns false.
            if (volumeEventsDelegate != null) {
                unsubscribe()
            }
            if (delegate != null) {
                // The delegate is stored before the observers are registered, so it is already in
                // place when the first event is handled.
                volumeEventsDelegate = delegate

                val volume =
                    (
                        SdkServiceActivator.instance.select(
                            SdkServiceType.BasicRemoteControl
                        )!! as BasicRemoteControlService
                        ).vcVolume
                // Two separate registrations, one on the level value and one on the range, each
                // receiving this service; both tokens are kept for unsubscribe.
                subscriptionObserverTokens[VOLUME_OBSERVER_TOKEN_KEY] =
                    volume.value.register(LevelChangedCallback(this))
                subscriptionObserverTokens[VOLUME_RANGE_OBSERVER_TOKEN_KEY] =
                    volume.range.register(RangeChangedCallback(this))

                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    VolumeServiceKT::class.java.name,
                    "subscribe exited with true",
                    null
                )
                true
            } else {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    VolumeServiceKT::class.java.name,
                    "subscribe exited with false",
                    null
                )
                false
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - subscribe failure",
                null
            )
            // Failures here, including a failed select()!!, are thrown as
            // ServiceSubscriptionFailed rather than ServiceExecutionFailed.
            throw ServiceSubscriptionFailed(serviceType, ex.message)
        }
    }

    /**
     * Unsubscribes the service
     * @return {@link Boolean}
     **/
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        // Unlike the other operations, this needs no hearing system and does not go through
        // execute. With nothing subscribed, the map is empty and the result is Success(true).
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "unsubscribe called",
            null
        )
        return try {
            // Null tokens are skipped. Clearing the map afterwards keeps a later unsubscribe from
            // releasing the same tokens twice.
            subscriptionObserverTokens.values.forEach { token -> token?.unregisterSafely() }
            subscriptionObserverTokens.clear()
            volumeEventsDelegate = null
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                VolumeServiceKT::class.java.name,
                "unsubscribe exited with true",
                null
            )
            SuspendableResultKT.Success(true)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - unsubscribe failure",
                null
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Merges a level event into latestInfo: a null side leaves the previous value untouched. The
     * delegate receives the same cached object each time, mutated in place.
     */
    internal fun handleLevelChangedInternal(data: SideRelatedPair<Double>) {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "handleLevelChanged called ",
            null
        )
        try {
            // The cache is created lazily on the first event, so before any event it stays null.
            if (latestInfo == null) latestInfo = VolumeInfoKT()
            if (data.left != null) {
                latestInfo?.leftData = VolumeDataKT(data.left!!)
            }
            if (data.right != null) {
                latestInfo?.rightData = VolumeDataKT(data.right!!)
            }
            volumeEventsDelegate?.onLevelChanged(latestInfo)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - handleLevelChanged failure",
                null
            )
        }
    }

    /**
     * Same merge pattern as handleLevelChangedInternal, applied to ranges. A side is replaced only
     * when its range is non-null; for example, an event carrying only a right range keeps the
     * previous left range.
     */
    internal fun handleRangeChangedInternal(data: SideRelatedPair<Range<Double>?>) {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            VolumeServiceKT::class.java.name,
            "handleRangeChanged called ",
            null
        )
        try {
            // If getRangesInternal ran earlier, this edits that returned object rather than
            // creating a new one.
            if (latestRangeInfo == null) latestRangeInfo = VolumeRangeInfoKT()
            if (data.left != null) {
                latestRangeInfo?.leftData =
                    VolumeRangeDataKT(data.left!!.min, data.left!!.max, data.left!!.steps)
            }
            if (data.right != null) {
                latestRangeInfo?.rightData =
                    VolumeRangeDataKT(data.right!!.min, data.right!!.max, data.right!!.steps)
            }
            volumeEventsDelegate?.onRangeChanged(latestRangeInfo)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                VolumeServiceKT::class.java.name,
                ex.message ?: "Exception - handleRangeChanged failure",
                null
            )
        }
    }

    companion object {
        /**
         * The volume observer in getInfoInternal gets 4000 ms, that is 4 seconds, to collect a value
         * for every present side.
         */
        private const val EXECUTION_TIMEOUT_MILLIS: Long = 4000
        /**
         * Map keys for the two observer tokens; they must stay distinct, or the second
         * registration in subscribeInternal would overwrite the first token and it would never be
         * unregistered.
         */
        private const val VOLUME_OBSERVER_TOKEN_KEY = "volumeObserverTokenKey"
        private const val VOLUME_RANGE_OBSERVER_TOKEN_KEY = "volumeRangeObserverTokenKey"
    }
}
