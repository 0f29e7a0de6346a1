/*
 * Exposes a hearing system's speech optimization (noise reduction) level through the native
 * advanced remote control service. Support and activation checks go to the shared
 * SdkServiceActivator, and most public operations run through the base class's execute, which
 * supplies the paired devices and hands them to private helpers that read values or wrap native
 * callbacks in CompletableDeferred. Setting a level writes the noise reduction value first and
 * then commits it to the active custom program. A subscription keeps a single delegate and its
 * observer tokens, while latestInfo and latestRangeInfo cache the values that getInfo and the
 * observer handlers build. The helpers dereference the activator-selected service with !!, so it
 * must be selectable (for example after activate) or they fail with a wrapped exception.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.ISpeechOptimizationEventsDelegateKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationDataKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationInfoKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationRangeDataKT
import com.brataza.hab.galvemex.service.models.SpeechOptimizationRangeInfoKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.SMException
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService
import kotlinx.coroutines.CompletableDeferred

/**
 * Holds mutable per-instance state (cached info, delegate, observer tokens) with no locking, so
 * observer callbacks and caller coroutines touch the same fields.
 */
class SpeechOptimizationServiceKT: ServiceBaseKT() {

    companion object {
        /**
         * Map keys for the two observer tokens; reusing a fixed key means a new registration
         * replaces the previous entry in subscriptionObserverTokens.
         */
        private const val SPEECH_OPTIMIZATION_NOISE_OBSERVER_TOKEN_KEY = "speechOptimizationNoiseObserverTokenKey"
        private const val SPEECH_OPTIMIZATION_NOISE_RANGE_OBSERVER_TOKEN_KEY = "speechOptimizationNoiseRangeObserverTokenKey"
    }

    /**
     * Identifies this wrapper in exceptions built from HABExceptionFactoryKT and
     * ServiceExecutionFailed.
     */
    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.SpeechOptimization

    /**
     * The native service type that the base class and the activator calls in this class operate
     * on.
     */
    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.AdvancedRemoteControl

    // Reads always go to the activator; writes only update the backing field
    private var advancedRemoteControlSdkService: AdvancedRemoteControlService? = null
        get() {
            return SdkServiceActivator.instance.select(SdkServiceType.AdvancedRemoteControl)
                    as AdvancedRemoteControlService?
        }

    /**
     * Cache built by getInfoInternal and mutated in place by handleNoiseLevelChangedInternal; the
     * same instance is returned to callers and passed to the delegate.
     */
    private var latestInfo: SpeechOptimizationInfoKT? = null
    /**
     * Only the range observer fills this cache; getRangesInternal builds a fresh object instead.
     */
    private var latestRangeInfo: SpeechOptimizationRangeInfoKT? = null
    private var speechOptimizationEventsDelegate: ISpeechOptimizationEventsDelegateKT? = null
    /**
     * Observer tokens by key; null values are allowed and skipped when unsubscribing.
     */
    private var subscriptionObserverTokens: MutableMap<String, ObserverToken?> = mutableMapOf()

    override suspend fun isSupported(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        // An activation failure is reported as "not supported" instead of an error, e.g.
        // Failure(ServiceActivationFailed) becomes Success(false), while other failures and any
        // success pass through unchanged.
        return when(val isSupported = super.isSupported(hearingSystemKT)) {
            is SuspendableResultKT.Failure -> {
                when(isSupported.exception) {
                    is ServiceActivationFailed -> {
                        SuspendableResultKT.Success(false)
                    }
                    else -> {
                        isSupported
                    }
                }
            }
            else -> {
                isSupported
            }
        }
    }

    override suspend fun isActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"isActivated called", null)
        return try {
            // The activator is asked about the devices matched to this hearing system.
            val activated = SdkServiceActivator.instance.isActivated(
                SdkServiceType.AdvancedRemoteControl,
                HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            )
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"isActivated exited with $activated", null)
            // True only when the activator reports activation and it also selects a non-null
            // service, so either check alone failing yields Success(false).
            SuspendableResultKT.Success(activated && advancedRemoteControlSdkService != null)
        } catch(e: Exception) {
            // Exceptions are turned into a Failure result, not rethrown.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,e.message ?: "Exception - isActivated failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    override suspend fun activate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"activate called", null)
        return try {
            // The start result is stored, but every following read of the property calls select
            // again, so the logged and returned flags reflect what the activator now selects, not
            // what start returned.
            advancedRemoteControlSdkService =
                SdkServiceActivator.instance.start(
                    SdkServiceType.AdvancedRemoteControl,
                    HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
                ) as AdvancedRemoteControlService?
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"service activated:  " + (advancedRemoteControlSdkService != null).toString(), null)
            SuspendableResultKT.Success(advancedRemoteControlSdkService != null)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,e.message ?: "Exception - activate failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    override suspend fun deactivate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"deactivate called", null)
        return try {
            val deactivated =
                SdkServiceActivator.instance.stop(SdkServiceType.AdvancedRemoteControl)
            // The field is cleared only when stop reports success; a false result is still
            // returned as Success(false).
            if(deactivated) {
                advancedRemoteControlSdkService = null
            }
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"service deactivation successfully completed:  $deactivated", null)
            return SuspendableResultKT.Success(deactivated)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,e.message ?: "Exception - deactivate failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    suspend fun getInfo(hearingSystemKT: HearingSystemKT): SuspendableResultKT<SpeechOptimizationInfoKT> {
        // Any exception from the helper reaches execute as ServiceExecutionFailed, since
        // getInfoInternal rewraps everything it catches.
        return this.execute(hearingSystemKT) { pairedDevices: Set<PairedDevice> -> getInfoInternal(pairedDevices) }
    }

    suspend fun getRanges(hearingSystemKT: HearingSystemKT): SuspendableResultKT<SpeechOptimizationRangeInfoKT> {
        return this.execute(hearingSystemKT) { pairedDevices: Set<PairedDevice> -> getRangesInternal(pairedDevices) }
    }

    /**
     * The level is passed to the native noise reduction value unchanged; this method does not
     * check it against getRanges.
     */
    suspend fun set(hearingSystemKT: HearingSystemKT, level: Double): SuspendableResultKT<Boolean> {
        return this.execute(hearingSystemKT) { pairedDevices: Set<PairedDevice> ->
            val tag = SpeechOptimizationServiceKT::class.java.name
            // getService takes a factory lambda that builds the service from the basic remote
            // control service for the matched devices. This instance is used for the canUpdate
            // log; setInternal writes through the activator-selected property instead.
            val advancedRemoteControlService = SdkServiceActivator.instance.getService(SdkServiceType.AdvancedRemoteControl) {
                GalvemexMobile.shared.getBasicRemoteControlService(
                    HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
                ).advancedRemoteControlService
            } as AdvancedRemoteControlService
            // The observer logs the current canUpdate once and is released at once.
            advancedRemoteControlService.canUpdate.register { canUpdate ->
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag, "advanced remote control service canUpdate: $canUpdate", null)
            }.unregister()
            try {
                // The level write must be acknowledged before the program update starts; an
                // exceptional completion makes await throw into the catch below.
                setInternal(level).await()
                // Exceptions thrown synchronously by updateProgram, such as from getService or the
                // cast, also land in the catch below.
                val updateSuccess = updateProgram(pairedDevices).await()
                if(!updateSuccess) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, EqualizerServiceKT::class.java.name, " - failure updating speech optimization data, cannot update program.", null)
                    return@execute false
                }
                return@execute true
            } catch (e: Exception) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,e.message ?: " - failure updating equalzier data", null)
                // Every failure in either step reaches the caller of execute as
                // ServiceExecutionFailed carrying the original message.
                throw ServiceExecutionFailed(serviceType,e.message)
            }
        }
    }

    /**
     * Returns a deferred that the native callback completes; failures thrown before the callback
     * is registered propagate directly to the caller.
     */
    @Throws(SMException::class)
    private fun updateProgram(pairedDevices: Set<PairedDevice>): CompletableDeferred<Boolean> =
        CompletableDeferred<Boolean>().also { completableDeferred ->
            val advancedRemoteControlService = SdkServiceActivator.instance.getService(SdkServiceType.AdvancedRemoteControl) {
                GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices).advancedRemoteControlService
            } as AdvancedRemoteControlService
            // The deferred only ever completes with true or exceptionally, never with false.
            advancedRemoteControlService.updateActiveCustomProgram(
                null
            ) { asyncResult ->
                when (asyncResult) {
                    is AsyncResult.Success ->
                        GalvemexImplementationKT.externalLogger?.log(
                            LogSeverityKT.Info,
                            SpeechOptimizationServiceKT::class.java.name,
                            "Successfully updated active custom program with new settings",
                            null
                        )
                        .run { completableDeferred.complete(true) }
                    is AsyncResult.Failure ->
                        completableDeferred.completeExceptionally(
                            HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                                serviceType, asyncResult
                            )
                        )
                }
            }
    }

    suspend fun subscribe(hearingSystemKT: HearingSystemKT, delegate: ISpeechOptimizationEventsDelegateKT)
            : SuspendableResultKT<Boolean> {
        // The paired devices are not used; delegate is non-null here, so subscribeInternal returns
        // true unless it throws.
        return this.execute(hearingSystemKT) { pairedDevices: Set<PairedDevice> ->
            subscribeInternal(delegate)
        }
    }

    /**
     * Needs no hearing system and does not go through execute; it releases every stored token,
     * whichever subscription created it.
     */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"unsubscribe called", null)
        return try {
            subscriptionObserverTokens.values.forEach { token ->
                token?.let{
                    it.unregisterSafely()
                }
            }
            // Clearing after the loop keeps the map empty for the next subscribeInternal; the
            // cached latestInfo and latestRangeInfo are kept.
            subscriptionObserverTokens.clear()
            speechOptimizationEventsDelegate = null
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"unsubscribe exited with true", null)
            SuspendableResultKT.Success(true)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,e.message ?: "Exception - unsubscribe failure", null)
            // Any exception from unregistering produces a Failure result.
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Returns immediately; the deferred completes from the native callback, or at once when the
     * call itself throws.
     */
    private fun setInternal(level: Double): CompletableDeferred<Boolean> {
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"speech optimization set called with level $level", null)
        val settingsCompleted = CompletableDeferred<Boolean>()
        try {
            // With no selectable service the !! throws here, and the catch below turns that into
            // an exceptional completion instead of an exception out of this method.
            advancedRemoteControlSdkService!!.noiseReduction.setValue(
                level
            ) { asyncResult ->
                when (asyncResult) {
                    is AsyncResult.Success -> {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"machine optimization settings completed successfully", null)
                        settingsCompleted.complete(true)
                    }
                    is AsyncResult.Failure -> {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,asyncResult.error.description, null)
                        settingsCompleted.completeExceptionally(
                            HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                                serviceType,
                                asyncResult
                            )
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,ex.message ?: "Exception - set failure", null)
            // Synchronous failures are wrapped in ServiceExecutionFailed, while callback failures
            // use the factory exception above.
            settingsCompleted.completeExceptionally(
                ServiceExecutionFailed(serviceType,ex.message)
            )
        }
        return settingsCompleted
    }

    private fun getInfoInternal(pairedDevices: Set<PairedDevice>): SpeechOptimizationInfoKT {
        // Log execution of function
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"getInfo called", null)
        try {
            // A side is reported only if a paired device has that side, e.g. a set holding only a
            // LEFT device yields rightData = null.
            val hasLeft = pairedDevices.any { it.side == Side.LEFT }
            val hasRight = pairedDevices.any { it.side == Side.RIGHT }
            // One noise reduction observable serves both sides, so left and right get identical
            // values when both are present.
            val noiseReduction = advancedRemoteControlSdkService!!.noiseReduction
            val leftData = if (hasLeft) {
                // Built from the current available flag and the current value; the remaining
                // positional flags and fields are fixed placeholders.
                SpeechOptimizationDataKT(
                    noiseReduction.available.value,
                    false,
                    false,
                    false,
                    noiseReduction.value.value,
                    null,
                    null,
                    null
                )
            } else null
            val rightData = if (hasRight) {
                SpeechOptimizationDataKT(
                    noiseReduction.available.value,
                    false,
                    false,
                    false,
                    noiseReduction.value.value,
                    null,
                    null,
                    null
                )
            } else null
            // Replaces the cache, so observer updates after this call mutate the same object that
            // is returned below.
            latestInfo =
                SpeechOptimizationInfoKT(
                    leftData = leftData,
                    rightData = rightData
                )
            // Log successful completion of function
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"getInfo exited with SpeechOptimizationInfoKT", null)
            // The cast is needed because latestInfo is a nullable var; it was assigned just above.
            return latestInfo as SpeechOptimizationInfoKT
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,ex.message ?: "Exception - getInfo failure", null)
            // Any failure, including the !! on a missing service, becomes ServiceExecutionFailed.
            throw ServiceExecutionFailed(
                serviceType,
                ex.message
            )
        }
    }

    private fun getRangesInternal(pairedDevices: Set<PairedDevice>): SpeechOptimizationRangeInfoKT {
        // Log execution of function
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"getRanges called", null)
        return try {
            val hasLeft = pairedDevices.any { it.side == Side.LEFT }
            val hasRight = pairedDevices.any { it.side == Side.RIGHT }
            val noiseReduction = advancedRemoteControlSdkService!!.noiseReduction
            // When range.value is null, min, max and steps are all null rather than the side being
            // omitted.
            val leftData = if(hasLeft) {
                SpeechOptimizationRangeDataKT(
                    noiseReduction.range.value?.min,
                    noiseReduction.range.value?.max,
                    noiseReduction.range.value?.steps,
                    null, null, null, null, null, null, null, null, null
                )
            } else null
            val rightData = if(hasRight) {
                SpeechOptimizationRangeDataKT(
                    noiseReduction.range.value?.min,
                    noiseReduction.range.value?.max,
                    noiseReduction.range.value?.steps,
                    null, null, null, null, null, null, null, null, null
                )
            } else null
            // Log successful completion of function
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"getRanges exited with SpeechOptimizationRangeInfoKT", null)
            // This result is not stored in latestRangeInfo.
            SpeechOptimizationRangeInfoKT(
                leftData = leftData,
                rightData = rightData
            )
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,ex.message ?: "Exception - getRanges failure", null)
            // Any failure, including the !! on a missing service, becomes ServiceExecutionFailed.
            throw ServiceExecutionFailed(
                serviceType,
                ex.message
            )
        }
    }

    private suspend fun subscribeInternal(delegate: ISpeechOptimizationEventsDelegateKT?): Boolean {
        // Log execution of function
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"subscribe called", null)
        return try {
            //Call unsubscribe to clean up resources in case there was a previous call to subscribe which was not subsequently unsubscribed
            if(speechOptimizationEventsDelegate != null) {
                // Its Success or Failure result is ignored, so a failed cleanup does not stop the
                // new subscription.
                unsubscribe()
            }
            // A null delegate leaves nothing registered; if a delegate existed, the call above has
            // already removed it.
            if(delegate != null) {
                // Register observers to observables
                speechOptimizationEventsDelegate = delegate
                val noiseReduction = advancedRemoteControlSdkService!!.noiseReduction
                // The returned tokens are stored so unsubscribe can release them later.
                subscriptionObserverTokens[SPEECH_OPTIMIZATION_NOISE_OBSERVER_TOKEN_KEY] =
                    noiseReduction.value.register { level ->
                        handleNoiseLevelChangedInternal(level)
                    }
                subscriptionObserverTokens[SPEECH_OPTIMIZATION_NOISE_RANGE_OBSERVER_TOKEN_KEY] =
                    noiseReduction.range.register { range ->
                        handleNoiseRangeChangedInternal(range)
                    }
                // Log successful completion of function
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"subscribe exited with true", null)
                true
            } else {
                // Log successful completion of function
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"subscribe exited with false", null)
                false
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,ex.message ?: "Exception - subscribe failure", null)
            // Exceptions are rethrown as ServiceSubscriptionFailed, which execute then reports.
            throw ServiceSubscriptionFailed(
                serviceType,
                ex.message
            )
        }
    }

    /**
     * Runs on every native noise reduction change and has no paired device information, so it
     * always fills both sides.
     */
    private fun handleNoiseLevelChangedInternal(newValue: Double?) {
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"handleNoiseLevelChanged called ", null)
        try {
            // Init latest info
            if (latestInfo == null) {
                // The first event creates an empty cache if getInfo was never called.
                latestInfo = SpeechOptimizationInfoKT()
            }
            if (latestInfo?.leftData == null) {
                // A missing side is created with available set to true; e.g. an empty cache and
                // newValue 0.5 give both sides new data holding 0.5.
                latestInfo?.leftData =
                    SpeechOptimizationDataKT(true, false, false, false, newValue, null, null, null)
            } else {
                // An existing side keeps its other fields and only the level is overwritten.
                latestInfo?.leftData?.machineNoiseReductionLevel = newValue
            }
            if (latestInfo?.rightData == null) {
                latestInfo?.rightData =
                    SpeechOptimizationDataKT(true, false, false, false, newValue, null, null, null)
            } else {
                latestInfo?.rightData?.machineNoiseReductionLevel = newValue
            }
            // Fire event
            speechOptimizationEventsDelegate?.onLevelChanged(latestInfo)
        } catch (ex: Exception) {
            // Exceptions are only logged, so nothing is thrown back into the native observer
            // callback.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,ex.message ?: "Exception - handleNoiseLevelChanged failure", null)
        }
    }

    /**
     * Runs on every native range change; both sides are replaced together, with no partial update.
     */
    private fun handleNoiseRangeChangedInternal(newValue: Range<Double>?) {
        val tag = SpeechOptimizationServiceKT::class.java.name
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, tag,"handleNoiseRangeChanged called ", null)
        try {
            // Init latest range info
            if (latestRangeInfo == null) {
                // The container is created once and its side data is then overwritten on each
                // event.
                latestRangeInfo = SpeechOptimizationRangeInfoKT()
            }
            // A null range produces side data whose min, max and steps are all null.
            latestRangeInfo?.leftData =
                SpeechOptimizationRangeDataKT(
                    newValue?.min,
                    newValue?.max,
                    newValue?.steps,
                    null, null, null, null, null, null, null, null, null
                )
            latestRangeInfo?.rightData =
                SpeechOptimizationRangeDataKT(
                    newValue?.min,
                    newValue?.max,
                    newValue?.steps,
                    null, null, null, null, null, null, null, null, null
                )
            // Fire event
            speechOptimizationEventsDelegate?.onRangeChanged(latestRangeInfo)
        } catch (ex: Exception) {
            // As in the level handler, failures are only logged so the native observer never sees
            // an exception.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, tag,ex.message ?: "Exception - handleNoiseRangeChanged failure", null)
        }
    }

}
