/*
 * Presents the native basic remote control service's single ambient-balance level as per-side
 * streaming volume data, filling left and right entries from the same value. Activation, status
 * checks and deactivation go to the shared SdkServiceActivator, and activation counts only if the
 * activator can also select a service instance. Each operation runs through the base class's
 * execute, which passes paired devices to a private internal method. That method selects the
 * service, reads or writes ambientBalance, and turns errors into ServiceExecutionFailed or
 * ServiceSubscriptionFailed. Subscribing registers value and range observers whose tokens are kept
 * by key until unsubscribe releases them, while callbacks update the cached info objects and
 * forward them to the delegate.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IStreamingVolumeEventsDelegateKT
import com.brataza.hab.galvemex.service.models.StreamingVolumeDataKT
import com.brataza.hab.galvemex.service.models.StreamingVolumeInfoKT
import com.brataza.hab.galvemex.service.models.StreamingVolumeRangeDataKT
import com.brataza.hab.galvemex.service.models.StreamingVolumeRangeInfoKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService

import kotlinx.coroutines.CompletableDeferred

/**
 * Streaming volume service backed by the native basic remote control service (ambient balance).
 */
class StreamingVolumeServiceKT : ServiceBaseKT() {
    override val serviceType: ServiceTypeKT = ServiceTypeKT.StreamingVolume
    /**
     * Every activator call in this class passes SdkServiceType.BasicRemoteControl directly,
     * matching this value.
     */
    override val nativeServiceUsed: SdkServiceType = SdkServiceType.BasicRemoteControl

    /**
     * Non-null from a subscribe with a non-null delegate until the next unsubscribe;
     * subscribeInternal treats it as the sign that earlier observers must be released first.
     */
    private var streamingVolumeEventsDelegate: IStreamingVolumeEventsDelegateKT? = null

    /**
     * Holds at most two entries, keyed by the companion constants; a value may be null because the
     * map's type allows it, and unsubscribe skips such entries.
     */
    private var subscriptionObserverTokens: MutableMap<String, ObserverToken?> = mutableMapOf()
    /**
     * Written by getInfoInternal and then changed in place by handleLevelChangedInternal, so a
     * later level event also changes the object an earlier getInfo returned.
     */
    private var latestInfo: StreamingVolumeInfoKT? = null
    /**
     * Only range callbacks write this; getRangesInternal builds a fresh object each time and does
     * not store it.
     */
    private var latestRangeInfo: StreamingVolumeRangeInfoKT? = null

    // region activation & deactivation

    override suspend fun isActivated(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "isActivated called", null)

        return try {
            // Any exception from matching devices or querying the activator is caught below and
            // returned as Failure instead of propagating.
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)

            val isActivated =
                SdkServiceActivator.instance.isActivated(
                    SdkServiceType.BasicRemoteControl,
                    pairedDevices,
                )

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingVolumeServiceKT::class.java.name,
                "isActivated exited with $isActivated",
                null,
            )

            // True only when the activator reports activation for these devices and also yields an
            // instance, so activated-but-unselectable gives Success(false).
            SuspendableResultKT.Success(
                isActivated && SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null,
            )
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingVolumeServiceKT::class.java.name,
                ex.message ?: "Exception - isActivated failure",
                null,
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    override suspend fun activate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "activate called", null)

        try {
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)

            // The return value of start is not used; success is judged afterwards by whether
            // select finds an instance.
            SdkServiceActivator.instance.start(
                SdkServiceType.BasicRemoteControl,
                pairedDevices,
            )

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingVolumeServiceKT::class.java.name,
                "service activated:  ${SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null}",
                null,
            )

            // A start that completes without a selectable service gives Success(false), not
            // Failure.
            return SuspendableResultKT.Success(
                SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null,
            )
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingVolumeServiceKT::class.java.name,
                ex.message ?: "Exception - activate failure",
                null,
            )
            return SuspendableResultKT.Failure(ex)
        }
    }

    override suspend fun deactivate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "deactivate called", null)

        try {
            // Stopping is keyed by service type alone, and the Boolean from stop is passed through
            // unchanged as the result.
            val isDeactivated =
                SdkServiceActivator.instance.stop(SdkServiceType.BasicRemoteControl)

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingVolumeServiceKT::class.java.name,
                "service deactivation successfully completed:  $isDeactivated",
                null,
            )

            return SuspendableResultKT.Success(isDeactivated)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingVolumeServiceKT::class.java.name,
                ex.message ?: "Exception - deactivate failure",
                null,
            )
            return SuspendableResultKT.Failure(ex)
        }
    }

    // endregion activation & deactivation

    // region operations

    suspend fun getInfo(hearingSystem: HearingSystemKT): SuspendableResultKT<StreamingVolumeInfoKT> {
        // getInfoInternal reports errors by throwing ServiceExecutionFailed, and the shared
        // execute wrapper decides how that reaches the caller.
        return execute(hearingSystem) { pairedDevices ->
            getInfoInternal(pairedDevices)
        }
    }

    suspend fun getRanges(hearingSystem: HearingSystemKT): SuspendableResultKT<StreamingVolumeRangeInfoKT> =
        execute(hearingSystem) { pairedDevices ->
            getRangesInternal(pairedDevices)
        }

    suspend fun set(hearingSystem: HearingSystemKT, level: Double): SuspendableResultKT<Boolean> =
        execute(hearingSystem) {
            // await suspends until the native callback completes the deferred, and rethrows the
            // HAB exception when it was completed exceptionally.
            setInternal(level).await()
        }

    suspend fun subscribe(
        hearingSystem: HearingSystemKT,
        delegate: IStreamingVolumeEventsDelegateKT?,
    ): SuspendableResultKT<Boolean> {
        return execute(hearingSystem) {
            // subscribeInternal is suspending because it may first call unsubscribe to drop an
            // earlier subscription.
            subscribeInternal(delegate)
        }
    }

    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "unsubscribe called", null)

        return try {
            // Each non-null token is unregistered through unregisterSafely.
            subscriptionObserverTokens.values.forEach { token ->
                token?.unregisterSafely()
            }

            // Clearing after unregistering leaves the next subscribe starting from an empty map.
            subscriptionObserverTokens.clear()
            // Without a delegate, any level or range callback that still arrives updates the
            // caches but notifies no one, because the handlers call it through a safe call.
            streamingVolumeEventsDelegate = null

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "unsubscribe exited with true", null)
            SuspendableResultKT.Success(true)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, StreamingVolumeServiceKT::class.java.name, ex.message ?: "Exception - unsubscribe failure", null)
            SuspendableResultKT.Failure(ex)
        }
    }

    // endregion operations

    private fun getInfoInternal(pairedDevices: Set<PairedDevice>): StreamingVolumeInfoKT {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "getInfo called", null)

        try {
            // These flags decide which sides get data: only a LEFT device gives rightData null,
            // and an empty set gives both sides null.
            val hasLeft = pairedDevices.any { it.side == Side.LEFT }
            val hasRight = pairedDevices.any { it.side == Side.RIGHT }

            // A missing service fails the !! and a wrong type fails the cast; both are caught
            // below and rethrown as ServiceExecutionFailed.
            val service = SdkServiceActivator.instance.select(
                SdkServiceType.BasicRemoteControl,
            )!! as BasicRemoteControlService

            // The ambient balance is a single value, reported for every paired side
            val level = service.ambientBalance.value.value

            // Both sides carry the same level, e.g. a balance of 0.5 with both sides paired yields
            // 0.5 for left and for right.
            val leftData = if (hasLeft) StreamingVolumeDataKT(level = level) else null
            val rightData = if (hasRight) StreamingVolumeDataKT(level = level) else null

            // The result is cached so later level events can update the same object.
            latestInfo = StreamingVolumeInfoKT(
                leftData = leftData,
                rightData = rightData,
            )

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "getInfo exited with SpeechOptimizationInfoKT", null)
            // The cast cannot fail here because latestInfo was assigned a non-null value just
            // above.
            return latestInfo as StreamingVolumeInfoKT
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, StreamingVolumeServiceKT::class.java.name, ex.message ?: "Exception - getInfo failure", null)
            // Only the original exception's message is carried into ServiceExecutionFailed.
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    private fun getRangesInternal(pairedDevices: Set<PairedDevice>): StreamingVolumeRangeInfoKT {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "getRanges called", null)

        return try {
            val hasLeft = pairedDevices.any { it.side == Side.LEFT }
            val hasRight = pairedDevices.any { it.side == Side.RIGHT }

            val service = SdkServiceActivator.instance.select(
                SdkServiceType.BasicRemoteControl,
            )!! as BasicRemoteControlService

            // The range may be null; then minLevel, maxLevel and steps are all null on each paired
            // side.
            val range = service.ambientBalance.range.value

            // Left and right get separate objects with equal contents, built from the one shared
            // range.
            val leftData = if (hasLeft) {
                StreamingVolumeRangeDataKT(
                    minLevel = range?.min,
                    maxLevel = range?.max,
                    steps = range?.steps,
                )
            } else {
                null
            }
            val rightData = if (hasRight) {
                StreamingVolumeRangeDataKT(
                    minLevel = range?.min,
                    maxLevel = range?.max,
                    steps = range?.steps,
                )
            } else {
                null
            }

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "getRanges exited with StreamingVolumeRangeInfoKT", null)
            // This object is not stored in latestRangeInfo, so range callbacks keep their own
            // cached instance.
            StreamingVolumeRangeInfoKT(leftData = leftData, rightData = rightData)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, StreamingVolumeServiceKT::class.java.name, ex.message ?: "Exception - getRanges failure", null)
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    private fun setInternal(level: Double): CompletableDeferred<Boolean> {
        // The caller receives this deferred; it is completed exactly once, either by the native
        // callback or by the catch below.
        val deferredResult = CompletableDeferred<Boolean>()

        try {
            val service = SdkServiceActivator.instance.select(
                SdkServiceType.BasicRemoteControl,
            )!! as BasicRemoteControlService

            // Any Success payload maps to true, and a Failure is converted by the exception
            // factory so the caller's await throws it.
            service.ambientBalance.setValue(level) { result ->
                when (result) {
                    is AsyncResult.Success<*> -> {
                        deferredResult.complete(true)
                    }
                    is AsyncResult.Failure -> {
                        deferredResult.completeExceptionally(
                            HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                                serviceType,
                                result,
                            ),
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            // Synchronous errors, such as a missing service or setValue throwing, complete the
            // deferred instead of escaping, so they also surface at await.
            deferredResult.completeExceptionally(ServiceExecutionFailed(serviceType, ex.message))
        }

        return deferredResult
    }

    private suspend fun subscribeInternal(delegate: IStreamingVolumeEventsDelegateKT?): Boolean {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "subscribe called", null)

        try {
            // Releasing the earlier delegate and tokens first keeps at most one pair of observers
            // registered; unsubscribe returns Failure instead of throwing, and that result is not
            // checked here.
            if (streamingVolumeEventsDelegate != null) {
                unsubscribe()
            }

            // A null delegate still clears any earlier subscription above and then returns false,
            // so subscribe with null behaves like an unsubscribe that reports false.
            return if (delegate != null) {
                streamingVolumeEventsDelegate = delegate

                val service = SdkServiceActivator.instance.select(
                    SdkServiceType.BasicRemoteControl,
                )!! as BasicRemoteControlService
                val ambientBalance = service.ambientBalance

                // Each register call returns a token stored under a fixed key, and unsubscribe
                // later uses it to remove the observer.
                subscriptionObserverTokens[STREAMING_VOLUME_OBSERVER_TOKEN_KEY] =
                    ambientBalance.value.register { handleLevelChangedInternal(it) }

                subscriptionObserverTokens[STREAMING_VOLUME_RANGE_OBSERVER_TOKEN_KEY] =
                    ambientBalance.range.register { handleRangeChangedInternal(it) }

                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "subscribe exited with true", null)
                true
            } else {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "subscribe exited with false", null)
                false
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, StreamingVolumeServiceKT::class.java.name, ex.message ?: "Exception - subscribe failure", null)
            throw ServiceSubscriptionFailed(serviceType, ex.message)
        }
    }

    /**
     * The level arrives nullable, and a null level is passed into the per-side data unchanged.
     */
    private fun handleLevelChangedInternal(level: Double?) {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "handleLevelChanged called ", null)

        try {
            // An event that arrives before any getInfo creates an empty info object to fill in.
            if (latestInfo == null) {
                latestInfo = StreamingVolumeInfoKT()
            }

            // Unlike getInfoInternal, both sides are filled whether or not they are paired.
            latestInfo?.leftData = StreamingVolumeDataKT(level)
            latestInfo?.rightData = StreamingVolumeDataKT(level)

            // The delegate receives the shared cached object itself, and the next event changes it
            // in place.
            streamingVolumeEventsDelegate?.onLevelChanged(latestInfo)
        } catch (ex: Exception) {
            // Errors are logged and swallowed, so the native observer callback never sees an
            // exception from this handler.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, StreamingVolumeServiceKT::class.java.name, ex.message ?: "Exception - handleLevelChanged failure", null)
        }
    }

    private fun handleRangeChangedInternal(range: Range<Double>?) {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "handleRangeChanged called ", null)

        try {
            // As with level events, a range event before any cached object creates one here.
            if (latestRangeInfo == null) {
                latestRangeInfo = StreamingVolumeRangeInfoKT()
            }

            // A null range gives null minLevel, maxLevel and steps for both sides.
            latestRangeInfo?.leftData = StreamingVolumeRangeDataKT(
                minLevel = range?.min,
                maxLevel = range?.max,
                steps = range?.steps,
            )

            latestRangeInfo?.rightData = StreamingVolumeRangeDataKT(
                minLevel = range?.min,
                maxLevel = range?.max,
                steps = range?.steps,
            )

            // The same cached range object is handed to the delegate on every range event.
            streamingVolumeEventsDelegate?.onRangeChanged(latestRangeInfo)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, StreamingVolumeServiceKT::class.java.name, ex.message ?: "Exception - handleRangeChanged failure", null)
        }
    }

    /**
     * These constants are the only keys ever written to subscriptionObserverTokens.
     */
    companion object {
        private const val STREAMING_VOLUME_OBSERVER_TOKEN_KEY = "streamingVolumeObserverTokenKey"
        private const val STREAMING_VOLUME_RANGE_OBSERVER_TOKEN_KEY = "streamingVolumeRangeObserverTokenKey"
    }
}
