/*
 * Connects the SDK's advanced remote control bass, middle and treble modifiers to the equalizer
 * service: it reads levels and ranges, writes levels and forwards change events. The SDK service
 * is never held directly. Every access goes through SdkServiceActivator.select, and activation and
 * deactivation act on the shared AdvancedRemoteControl SDK service. Reads and subscriptions run
 * their internal counterparts inside execute, while set passes execute a SetEqualizerAction built
 * from this service, the data and the system. getInfo and getRanges replace the cached latestInfo
 * and latestRangeInfo, and the per-band handlers registered by subscribe patch those caches and
 * pass them whole to the delegate. The six observer tokens are kept in a map keyed by the
 * companion's constants, and unsubscribe unregisters them all and drops the delegate.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.internals.extensions.matchPairedDevices
import com.brataza.hab.galvemex.GalvemexImplementationKT.Companion.externalLogger
import com.brataza.hab.galvemex.enums.EqualizerBandKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.AdvancedRemoteControlFactory
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions.Companion.matchPairedDevices
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IEqualizerEventsDelegateKT
import com.brataza.hab.galvemex.service.models.EqualizerDataKT
import com.brataza.hab.galvemex.service.models.EqualizerInfoKT
import com.brataza.hab.galvemex.service.models.EqualizerRangeDataKT
import com.brataza.hab.galvemex.service.models.EqualizerRangeInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.SMException
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.Service
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.common.SideIndependentModifier
import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService
import kotlinx.coroutines.CompletableDeferred

/**
 * The equalizer service is an optional service
 * It allows to apply a different amplification to specific ranges of frequencies
 * */
internal class EqualizerServiceKT() : ServiceBaseKT() {

    /**
     * serviceType labels every ServiceExecutionFailed and ServiceSubscriptionFailed this class
     * creates.
     */
    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.Equalizer

    /**
     * Equalizer is exposed as its own service type but is backed by the AdvancedRemoteControl SDK
     * service. Activating or stopping it acts on that shared SDK service.
     */
    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.AdvancedRemoteControl


    /**
     * For example, a base Failure carrying ServiceActivationFailed becomes Success(false), while
     * Success(true) or a Failure carrying ServiceExecutionFailed is passed through as it is.
     */
    override suspend fun isSupported(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        val isSupportedResult = super.isSupported(hearingSystemKT)
        // Only an activation failure is mapped to Success(false), meaning the hearing system lacks
        // the service. Any other failure from the base check is returned unchanged.
        if (isSupportedResult is SuspendableResultKT.Failure && isSupportedResult.exception is ServiceActivationFailed) {
            return SuspendableResultKT.Success(false)
        }
        return isSupportedResult
    }

    /**
     * Answers from the activator's state for the matched paired devices and from a fresh select,
     * not from any reference stored by activate.
     */
    override suspend fun isActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "isActivated called", null)
        try {
            // Any exception from matching the devices or from the activator check becomes a
            // Failure carrying that exception.
            val pairedDevices = hearingSystemKT.matchPairedDevices()
            val isActivated = SdkServiceActivator.instance.isActivated(serviceType = SdkServiceType.AdvancedRemoteControl, pairedDevices)
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "isActivated exited with $isActivated", null)
            // Both conditions must hold: the activator reports the paired devices as activated,
            // and the SDK service can be selected.
            return SuspendableResultKT.Success(isActivated && advancedRemoteControlSdkService != null)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - isActivated failure", null)
            return SuspendableResultKT.Failure(exception = ex)
        }
    }

    /**
     * Returns Success(true) when the select getter finds the service after start, Success(false)
     * when it is null, and a Failure for any exception.
     */
    override suspend fun activate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "activate called", null)
        try {
            val pairedDevices = hearingSystemKT.matchPairedDevices()
            // The cast to AdvancedRemoteControlService? keeps a null result as null, while a
            // non-null service of another type throws ClassCastException into the catch.
            val advancedRemoteControlService =
                SdkServiceActivator.instance.start(SdkServiceType.AdvancedRemoteControl, pairedDevices)
            // What is reported below is read back through the advancedRemoteControlSdkService
            // getter. That getter queries SdkServiceActivator.select on every access, independent
            // of this assignment.
            advancedRemoteControlSdkService = advancedRemoteControlService as AdvancedRemoteControlService?
            val serviceActivated = advancedRemoteControlSdkService != null
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "service activated:  $serviceActivated", null)
            return SuspendableResultKT.Success(advancedRemoteControlSdkService != null)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - activate failure", null)
            return SuspendableResultKT.Failure(exception = ex)
        }
    }

    /**
     * The hearing system argument is not used. The stop applies to the AdvancedRemoteControl SDK
     * service as a whole, not to particular devices.
     */
    override suspend fun deactivate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "deactivate called", null)
        try {
            val stopSuccessful = SdkServiceActivator.instance.stop(SdkServiceType.AdvancedRemoteControl)
            // The cached reference is cleared only when the stop actually succeeded, so a failed
            // stop leaves it in place.
            if (stopSuccessful) {
                advancedRemoteControlSdkService = null
            }
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "service deactivation successfully completed:  $stopSuccessful", null)
            // The Success carries stop's own Boolean, so false means the activator reported no
            // stop, not that an exception occurred.
            return SuspendableResultKT.Success(stopSuccessful)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - deactivate failure", null)
            return SuspendableResultKT.Failure(exception = ex)
        }
    }

    /**
     * get the equalizer information
     *
     * @param hearingSystemKT hearing system who executes the operation
     * @returns EqualizerInfo
     * */
    suspend fun getInfo(hearingSystemKT: HearingSystemKT): SuspendableResultKT<EqualizerInfoKT> {
        // getInfoInternal does the reading inside execute, which supplies the paired devices, and
        // the ServiceExecutionFailed it throws on error is what execute receives.
        return execute(hearingSystemKT) { pairedDevices ->
            getInfoInternal(pairedDevices)
        }
    }

    /**
     * get the equalizer ranges information
     *
     * @param hearingSystemKT hearing system who executes the operation
     * @returns EqualizerRangeInfo
     * */
    suspend fun getRanges(hearingSystemKT: HearingSystemKT): SuspendableResultKT<EqualizerRangeInfoKT> {
        // getRangesInternal follows the same pattern as getInfo and refreshes latestRangeInfo as a
        // side effect.
        return execute(hearingSystemKT) { pairedDevices ->
            getRangesInternal(pairedDevices)
        }
    }

    /**
     * set the equalizer values
     *
     * @param hearingSystemKT hearing system who executes the operation
     * @param data the equalizer data to set
     * @returns a Boolean which represents the set operation outcome
     * */
    suspend fun set(hearingSystemKT: HearingSystemKT, data: EqualizerDataKT): SuspendableResultKT<Boolean> {
        // Writes only in a custom program, then keeps the values in it; a failed program update
        // rolls the bands back.
        return execute(hearingSystemKT, SetEqualizerAction(this, data, hearingSystemKT))
    }

    /**
     * This property holds the Galvemex Mobile SDK implementation of the equalizer service
     */
    private var advancedRemoteControlSdkService: AdvancedRemoteControlService? = null
        get() = SdkServiceActivator.instance.select(SdkServiceType.AdvancedRemoteControl) as AdvancedRemoteControlService?

    /**
     * This property holds the delegate for EqualizerEvents
     */
    private var equalizerEventsDelegate: IEqualizerEventsDelegateKT? = null

    /**
     * This property holds the latest EqualizerInfo retrieved
     */
    private var latestInfo: EqualizerInfoKT? = null

    /**
     * This property holds the latest EqualizerRangeInfo retrieved
     */
    private var latestRangeInfo: EqualizerRangeInfoKT? = null


    /**
     * This property holds the token for the observers updates for the subscription
     */
    private var subscriptionObserverTokens = mutableMapOf<String, ObserverToken?>()

    /**
     * subscribe to Equalizer events updates
     * @param hearingSystemKT hearing system who executes the operation
     * @param delegate events handler to notify changes
     * @returns a Boolean which represents the subscription outcome
     * */
    suspend fun subscribe(hearingSystemKT: HearingSystemKT, delegate: IEqualizerEventsDelegateKT): SuspendableResultKT<Boolean> {
        // The paired device set handed to this block is captured by every observer registered in
        // subscribeInternal, so later events are mapped to sides using it.
        return execute(hearingSystemKT) { pairedDevices ->
            subscribeInternal(pairedDevices, delegate)
        }
    }

    /**
     * unsubscribe from Equalizer events updates
     * @returns a Boolean which represents the unsubscription outcome
     * */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        // Needs no hearing system: it touches only the stored tokens and the delegate, and the
        // only SDK calls it makes are the unregistrations.
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "unsubscribe called", null)
        try {
            // Every stored token is unregistered before the map is cleared. The cached latestInfo
            // and latestRangeInfo are kept, so a later subscription patches onto them.
            subscriptionObserverTokens.values.forEach { it?.unregisterSafely() }
            subscriptionObserverTokens.clear()
            // With the delegate null, an observer that still fires patches the cache but notifies
            // no one, because the handlers call the delegate through ?.
            equalizerEventsDelegate = null
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "unsubscribe exited with true", null)
            // A call with nothing registered also returns Success(true), since the loop and clear
            // do nothing on an empty map.
            return SuspendableResultKT.Success(true)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - unsubscribe failure", null)
            return SuspendableResultKT.Failure(exception = ex)
        }
    }

    /**
     * These keys only need to be distinct. Each one holds a single token in
     * subscriptionObserverTokens, so re-registering a key replaces its entry.
     */
    companion object {
        /**
         * constant representing the codable key to observe Advanced Remote Control SDK service bass level updates
         */
        private const val EQUALIZER_BASS_OBSERVER_TOKEN_KEY = "equalizerBassObserverTokenKey"
        /**
         * constant representing the codable key to observe Advanced Remote Control SDK service bass range updates
         */
        private const val EQUALIZER_BASS_RANGE_OBSERVER_TOKEN_KEY = "equalizerBassRangeObserverTokenKey"
        /**
         * constant representing the codable key to observe Advanced Remote Control SDK service middle level updates
         */
        private const val EQUALIZER_MIDDLE_OBSERVER_TOKEN_KEY = "equalizerMiddleObserverTokenKey"
        /**
         * constant representing the codable key to observe Advanced Remote Control SDK service middle range updates
         */
        private const val EQUALIZER_MIDDLE_RANGE_OBSERVER_TOKEN_KEY = "equalizerMiddleRangeObserverTokenKey"
        /**
         * constant representing the codable key to observe Advanced Remote Control SDK service treble level updates
         */
        private const val EQUALIZER_TREBLE_OBSERVER_TOKEN_KEY = "equalizerTrebleObserverTokenKey"
        /**
         * constant representing the codable key to observe Advanced Remote Control SDK service treble range updates
         */
        private const val EQUALIZER_TREBLE_RANGE_OBSERVER_TOKEN_KEY = "equalizerTrebleRangeObserverTokenKey"
    }

    /**
     * Reapplies the given levels through the same path as set. The Boolean outcome is discarded,
     * but an exceptional completion still propagates out of await.
     */
    internal suspend fun rollbackEqualizerValues(data: EqualizerDataKT) {
        // Runs the full bass, middle and treble write again, so a rollback is subject to the same
        // availability checks and can itself stop at a failing band.
        val completable = setInternal(data)
        completable.await()
    }

    /**
     * Makes the changes to the active custom program permanent.
     *
     * @param pairedDevices paired hearing devices
     * @returns an internal CompletableDeferred<Boolean>.
     * The Boolean passed as result indicates the internal operation outcome
     * */
    @Throws(SMException::class)
    internal fun updateProgram(pairedDevices: Set<PairedDevice>): CompletableDeferred<Boolean> {
        // Each call creates a new deferred, so separate updates never share a result.
        val updateProgramCompletable = CompletableDeferred<Boolean>()
        // The cast is non-null, so a null from getService throws here, before any callback is
        // registered.
        val advancedRemoteControlService = SdkServiceActivator.instance.getService(SdkServiceType.AdvancedRemoteControl,
            AdvancedRemoteControlFactory(SdkServiceActivator.instance)) as AdvancedRemoteControlService
        // The deferred is completed only from this callback. It never completes with false: an
        // error always completes it exceptionally.
        advancedRemoteControlService.updateActiveCustomProgram(null) { result ->
            if (result is AsyncResult.Failure) {
                externalLogger?.log(LogSeverityKT.Error, this::class.java.name, "updateProgram callback exited with an error", null)
                // The ServiceExecutionFailed carries this service's type and a fixed message; the
                // SDK's own error is not passed on.
                updateProgramCompletable.completeExceptionally(ServiceExecutionFailed(serviceType, "updateProgram callback exited with an error"))
            } else {
                externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "updateProgram callback exited with successful result", null)
                updateProgramCompletable.complete(true)
            }
        }
        // Returned right after the request is issued, possibly before the callback has run, so
        // callers await it to learn the outcome.
        return updateProgramCompletable
    }

    /**
     * internal set equalizer levels
     * returns a completable defined as CompletableDeferred<Boolean>
     * the completable holds the set operation outcome
     * and is completed exceptionally if some issues occur
     * */
    internal suspend fun setInternal(data: EqualizerDataKT): CompletableDeferred<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "equalizer set called with bass: ${data.bassLevel}, middle: ${data.middleLevel} and treble: ${data.trebleLevel}", null)
        // All awaiting happens inside this function, so the returned deferred is always already
        // completed.
        val setBandsCompletable = CompletableDeferred<Boolean>()
        try {
            // Throws when the SDK service cannot be selected. The catch below turns that into
            // ServiceExecutionFailed.
            val advancedRemoteControlService = advancedRemoteControlSdkService!!
            // Availability is read once, here. The writes below follow these values even if a
            // band's availability changes while they run.
            val isBassAvailable = advancedRemoteControlService.bass.available.value
            val isMiddleAvailable = advancedRemoteControlService.middle.available.value
            val isTrebleAvailable = advancedRemoteControlService.treble.available.value
            // The ranges are only logged. Levels are not checked against them here and are passed
            // to the SDK as given.
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name,
                "equalizer ranges: bass:${advancedRemoteControlService.bass.range.value}, middle: ${advancedRemoteControlService.middle.range.value}, treble: ${advancedRemoteControlService.treble.range.value}",
                null
            )
            // When no band is available, nothing is sent and the result is false, not an
            // exception.
            if (!isBassAvailable && !isMiddleAvailable && !isTrebleAvailable) {
                externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "set exited with false", null)
                // Completing with false before any band is touched means a caller sees a plain
                // false rather than an exception.
                setBandsCompletable.complete(false)
                return setBandsCompletable
            }

            // Bands are written one after another in the fixed order bass, middle, treble. &&
            // skips an unavailable band without touching the device. A failed band makes await
            // throw, so later bands are not sent and earlier ones stay applied.
            val setBass = isBassAvailable && setEqualizerBandLevel(EqualizerBandKT.Bass, data.bassLevel).await()
            // A band that answers false does not stop the next band; only an exception does. For
            // example, bass false, middle true and treble true give false overall, while middle
            // and treble are still sent.
            val setMiddle = isMiddleAvailable && setEqualizerBandLevel(EqualizerBandKT.Middle, data.middleLevel).await()
            val setTreble = isTrebleAvailable && setEqualizerBandLevel(EqualizerBandKT.Treble, data.trebleLevel).await()

            // An unavailable band counts as satisfied. For example, with bass set, middle
            // unavailable and treble set, this gives (true) && (true) && (true) = true. The
            // all-unavailable case never reaches here because it already returned false.
            val setOperationResult = (!isBassAvailable || setBass) && (!isMiddleAvailable || setMiddle) && (!isTrebleAvailable || setTreble)

            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "set exited with $setOperationResult", null)
            // The deferred completes with the combined Boolean only after all awaited bands have
            // answered.
            setBandsCompletable.complete(setOperationResult)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - set failure", null)
            // Any exception, including a ServiceExecutionFailed thrown by a band's await, is
            // wrapped with its message in a new ServiceExecutionFailed, so callers see a single
            // exception type.
            setBandsCompletable.completeExceptionally(ServiceExecutionFailed(serviceType, ex.message))
        }
        return setBandsCompletable
    }

    /**
     * internal get current equalizer info
     * returns an EqualizerInfo
     * exception will be thrown if some issues occur
     * */
    internal fun getInfoInternal(pairedDevices: Set<PairedDevice>): EqualizerInfoKT {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getInfo called", null)
        try {
            // Replaces the cache that the level-change handlers patch in place. Later events build
            // on this fresh snapshot.
            latestInfo = buildEqualizerInfo(pairedDevices, getEqualizerData())
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getInfo exited with EqualizerInfoKT", null)
            // The !! cannot fail here, because the assignment just above stored a non-null value.
            return latestInfo!!
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name,  ex.message ?: "Exception - getInfo failure", null)
            // Failures are thrown rather than returned, so the block inside execute receives the
            // exception.
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * internal get equalizer ranges
     * returns an EqualizerRangeInfo
     * */
    internal fun getRangesInternal(pairedDevices: Set<PairedDevice>): EqualizerRangeInfoKT {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getRanges called", null)
        try {
            // Replaces the cache that the range-change handlers patch in place.
            latestRangeInfo = buildEqualizerRangeInfo(pairedDevices, getRangeData())
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getRanges exited with EqualizerRangeInfoKT", null)
            // The !! is backed by the assignment just above, as in getInfoInternal.
            return latestRangeInfo!!
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - getRanges failure", null)
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * set the single equalizer band level
     * */
    private fun setEqualizerBandLevel(band: EqualizerBandKT, level: Double?): CompletableDeferred<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "setEqualizerBandLevel called for band $band with level $level", null)
        val setSingleBandCompletable = CompletableDeferred<Boolean>()
        // A null level is rejected without contacting the device. Callers only pass levels for
        // bands reported available.
        if (level != null) {
            // The when is exhaustive over EqualizerBandKT, and each branch reads the select getter
            // again. A null service throws NullPointerException, which reaches setInternal's catch
            // because this method has no try of its own.
            val targetModifier: SideIndependentModifier<Double> = when (band) {
                EqualizerBandKT.Bass -> advancedRemoteControlSdkService!!.bass
                EqualizerBandKT.Middle -> advancedRemoteControlSdkService!!.middle
                EqualizerBandKT.Treble -> advancedRemoteControlSdkService!!.treble
            }
            // The result arrives asynchronously. Until the SDK invokes this callback, the deferred
            // stays incomplete and any await on it suspends.
            targetModifier.setValue(level, SetEqualizerBandLevelCallback(setSingleBandCompletable, this))
        } else {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, "New level for equalizer band has no value.", null)
            // This deferred completes exceptionally, so setInternal's await throws and the
            // remaining bands are not sent.
            setSingleBandCompletable.completeExceptionally(ServiceExecutionFailed(serviceType,"New level for equalizer band has no value."))
        }
        // The deferred is returned at once and completes later, through the callback or through
        // the null-level branch.
        return setSingleBandCompletable
    }

    /**
     * Completes the deferred only when the exact target state is emitted; other states are
     * ignored.
     */
    private fun observeStatusChange(service: Service, serviceActivationCompletable: CompletableDeferred<Boolean>, stateToReach: ServiceState) {
        // The callback may fire many times. complete has an effect only the first time, so later
        // matching states change nothing.
        val serviceStateObserverToken = service.serviceState.register { state ->
            if (state == stateToReach) {
                serviceActivationCompletable.complete(true)
            }
        }
        // The state observer is unregistered on any completion of the deferred, including
        // cancellation, so it cannot fire afterwards.
        serviceActivationCompletable.invokeOnCompletion { serviceStateObserverToken.unregister() }
    }

    /**
     * Builds a new EqualizerDataKT on every call. Callers may mutate it without affecting earlier
     * snapshots.
     */
    internal fun getEqualizerData(): EqualizerDataKT {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getEqualizerData called", null)
        // Each of these reads calls the select getter again and throws NullPointerException when
        // it yields null. getEqualizerData has no catch, so callers receive that exception.
        val bass = advancedRemoteControlSdkService!!.bass
        val middle = advancedRemoteControlSdkService!!.middle
        val treble = advancedRemoteControlSdkService!!.treble

        // An unavailable band is reported as null rather than its stale value.
        val bassValue = if (bass.available.value) bass.value.value else null
        val middleValue = if (middle.available.value) middle.value.value else null
        val trebleValue = if (treble.available.value) treble.value.value else null

        // For example, bass available at 2.0, middle unavailable and treble available at 3.0 give
        // EqualizerDataKT(2.0, null, 3.0).
        val returnedData = EqualizerDataKT(bassLevel = bassValue, middleLevel = middleValue, trebleLevel = trebleValue)
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getEqualizerData exited with bass: ${bassValue}, middle: ${middleValue} and treble: ${trebleValue}", null)
        return returnedData
    }

    /**
     * Builds a new range snapshot on every call, like getEqualizerData, and throws from !! when
     * select yields null.
     */
    private fun getRangeData(): EqualizerRangeDataKT {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getRangeData called", null)
        val bass = advancedRemoteControlSdkService!!.bass
        val middle = advancedRemoteControlSdkService!!.middle
        val treble = advancedRemoteControlSdkService!!.treble

        // For an unavailable band, min, max and steps are all null together.
        val bassRange: Range<Double>? = if (bass.available.value) bass.range.value else null
        val middleRange: Range<Double>? = if (middle.available.value) middle.range.value else null
        val trebleRange: Range<Double>? = if (treble.available.value) treble.range.value else null

        // Example: a bass range with min -6.0, max 6.0 and 13 steps, with middle unavailable,
        // gives minBassLevel -6.0, maxBassLevel 6.0, bassSteps 13 and all three middle fields
        // null.
        val returnedData = EqualizerRangeDataKT(
            minBassLevel = bassRange?.min, maxBassLevel = bassRange?.max, bassSteps = bassRange?.steps,
            minMiddleLevel = middleRange?.min, maxMiddleLevel = middleRange?.max, middleSteps = middleRange?.steps,
            minTrebleLevel = trebleRange?.min, maxTrebleLevel = trebleRange?.max, trebleSteps = trebleRange?.steps)

        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getRangeData exited with EqualizerRangeDataKT", null)
        return returnedData
    }

    /**
     * Example: a device set with only a RIGHT side gives EqualizerInfoKT(null, data), so left-side
     * readers see null.
     */
    @Throws(ServiceExecutionFailed::class)
    private fun buildEqualizerInfo(pairedDevices: Set<PairedDevice>, equalizerDataKT: EqualizerDataKT): EqualizerInfoKT {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "buildEqualizerInfo called", null)
        try {
            // When both sides are paired, left and right hold the same object, so a change made
            // through one side is visible through the other. An empty device set yields both sides
            // null.
            val leftInfoData = if (pairedDevices.any { d -> d.side == Side.LEFT }) equalizerDataKT else null
            val rightInfoData = if (pairedDevices.any { d -> d.side == Side.RIGHT }) equalizerDataKT else null
            val returnedEqualizerInfo = EqualizerInfoKT(leftInfoData, rightInfoData)
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "buildEqualizerInfo exited with EqualizerInfoKT", null)
            return returnedEqualizerInfo
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - buildEqualizerInfo failure", null)
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * Uses the same side rule as buildEqualizerInfo, so when both sides are paired, left and right
     * share one EqualizerRangeDataKT.
     */
    @Throws(ServiceExecutionFailed::class)
    private fun buildEqualizerRangeInfo(pairedDevices: Set<PairedDevice>, equalizerDataKT: EqualizerRangeDataKT): EqualizerRangeInfoKT {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "buildEqualizerRangeInfo called", null)
        try {
            val leftInfoData = if (pairedDevices.any { d -> d.side == Side.LEFT }) equalizerDataKT else null
            val rightInfoData = if (pairedDevices.any { d -> d.side == Side.RIGHT }) equalizerDataKT else null
            val returnedEqualizerRangeInfo = EqualizerRangeInfoKT(leftInfoData, rightInfoData)
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "buildEqualizerRangeInfo exited with EqualizerRangeInfoKT", null)
            return returnedEqualizerRangeInfo
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - buildEqualizerRangeInfo failure", null)
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * internal subscription
     * returns a Boolean indicating the internal subscribe operation outcome
     * */
    internal suspend fun subscribeInternal(pairedDevices: Set<PairedDevice>, delegate: IEqualizerEventsDelegateKT?): Boolean {
        // Returns true once all six observers are registered, and false for a null delegate.
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "subscribe called", null)
        try {
            // clean previously registered events handler
            if (equalizerEventsDelegate != null) {
                // Any earlier subscription is torn down first, and its result is not checked.
                unsubscribe()
            }
            // register new events handler
            if (delegate != null) {
                // The delegate is set before the observers are registered. If a registration
                // throws, the delegate and any tokens already stored remain until unsubscribe.
                equalizerEventsDelegate = delegate

                // pairedDevices is captured by these observer lambdas, so events are assigned to
                // the sides present at subscribe time. Each token is stored under its own key, so
                // unsubscribe can reach it.
                val bass = advancedRemoteControlSdkService!!.bass
                // observer for bass value updates
                subscriptionObserverTokens[EQUALIZER_BASS_OBSERVER_TOKEN_KEY] = bass.value.register { level ->
                    handleLevelChangedInternal(pairedDevices, EqualizerBandKT.Bass, level)
                }
                // observer for bass range updates
                subscriptionObserverTokens[EQUALIZER_BASS_RANGE_OBSERVER_TOKEN_KEY] = bass.range.register { range ->
                    handleRangeChangedInternal(pairedDevices, EqualizerBandKT.Bass, range)
                }

                // The middle observers mirror the bass ones: value changes go to
                // handleLevelChangedInternal and range changes go to handleRangeChangedInternal.
                val middle = advancedRemoteControlSdkService!!.middle
                // observer for middle value updates
                subscriptionObserverTokens[EQUALIZER_MIDDLE_OBSERVER_TOKEN_KEY] = middle.value.register { level ->
                    handleLevelChangedInternal(pairedDevices, EqualizerBandKT.Middle, level)
                }
                // observer for middle range updates
                subscriptionObserverTokens[EQUALIZER_MIDDLE_RANGE_OBSERVER_TOKEN_KEY] = middle.range.register { range ->
                    handleRangeChangedInternal(pairedDevices, EqualizerBandKT.Middle, range)
                }

                // The treble observers are registered last, so a failure here leaves the bass and
                // middle tokens stored until unsubscribe.
                val treble = advancedRemoteControlSdkService!!.treble
                // observer for treble value updates
                subscriptionObserverTokens[EQUALIZER_TREBLE_OBSERVER_TOKEN_KEY] = treble.value.register { level ->
                    handleLevelChangedInternal(pairedDevices, EqualizerBandKT.Treble, level)
                }
                // observer for treble range updates
                subscriptionObserverTokens[EQUALIZER_TREBLE_RANGE_OBSERVER_TOKEN_KEY] = treble.range.register { range ->
                    handleRangeChangedInternal(pairedDevices, EqualizerBandKT.Treble, range)
                }

                externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "subscribe exited with true", null)
                return true
            }
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "subscribe exited with false", null)
            // Reached only when the delegate is null. After any earlier subscription has been torn
            // down, nothing is registered and false is returned.
            return false
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - subscribe failure", null)
            // The original message is kept, but the exception type becomes
            // ServiceSubscriptionFailed.
            throw ServiceSubscriptionFailed(serviceType, ex.message)
        }
    }

    /**
     * Dispatches to one handler per band; each one patches only its own band's field.
     */
    internal fun handleLevelChangedInternal(pairedDevices: Set<PairedDevice>, band: EqualizerBandKT, level: Double) {
        // Called by the value observers with a non-null level. The when is exhaustive, so each
        // band reaches exactly one handler.
        when (band) {
            EqualizerBandKT.Bass -> { handleBassLevelChangedInternal(pairedDevices, level) }
            EqualizerBandKT.Middle -> { handleMiddleLevelChangedInternal(pairedDevices, level) }
            EqualizerBandKT.Treble -> { handleTrebleLevelChangedInternal(pairedDevices, level) }
        }
    }

    /**
     * Range events may carry null, which the handlers turn into cleared min, max and steps for
     * that band.
     */
    internal fun handleRangeChangedInternal(pairedDevices: Set<PairedDevice>, band: EqualizerBandKT, range: Range<Double>?) {
        when (band) {
            EqualizerBandKT.Bass -> { handleBassRangeChangedInternal(pairedDevices, range) }
            EqualizerBandKT.Middle -> { handleMiddleRangeChangedInternal(pairedDevices, range) }
            EqualizerBandKT.Treble -> { handleTrebleRangeChangedInternal(pairedDevices, range) }
        }
    }

    private fun handleBassLevelChangedInternal(pairedDevices: Set<PairedDevice>, level: Double) {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "handleBassLevelChanged called. New level is: $level ", null)
        try {
            // if latestInfo is null, create a new one
            if (latestInfo == null) {
                // The no-argument EqualizerInfoKT is the base that the side branches below fill
                // in.
                latestInfo = EqualizerInfoKT()
            }
            // The sides come from the device set captured at subscribe time, not from the current
            // pairing.
            val hasLeft = pairedDevices.any { d -> d.side == Side.LEFT }
            val hasRight = pairedDevices.any { d -> d.side == Side.RIGHT }

            // A fresh snapshot fills the other bands when a side has no cached data yet. The band
            // that changed takes the value from the event rather than the one read back.
            val newBassValue = getEqualizerData()
            // getEqualizerData reports an unavailable band as null, but this line still fills bass
            // from the event even when bass is reported unavailable.
            newBassValue.bassLevel = level
            // An existing side keeps its cached values for the other bands; only the bass field is
            // overwritten.
            if (hasLeft) {
                if (latestInfo?.leftData == null) {
                    latestInfo?.leftData = newBassValue
                } else {
                    // Example: cached left data (1.0, 0.0, 2.0) and a bass event of 3.0 give left
                    // (3.0, 0.0, 2.0), whatever the device now reports for middle and treble.
                    latestInfo?.leftData?.bassLevel = level
                }
            }
            if (hasRight) {
                if (latestInfo?.rightData == null) {
                    // When left was filled from this same snapshot just above, right now points to
                    // the same object.
                    latestInfo?.rightData = newBassValue
                } else {
                    // If left and right already share one object, this repeats the same write on
                    // it, with no further effect.
                    latestInfo?.rightData?.bassLevel = level
                }
            }
            // The delegate always receives the whole cached info for both sides, not just the band
            // that changed.
            equalizerEventsDelegate?.onLevelChanged(latestInfo)
        } catch (ex: Exception) {
            // An exception stops here: the delegate is not notified and nothing is rethrown to the
            // SDK observer.
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - handleBassLevelChanged failure", null)
        }
    }

    private fun handleMiddleLevelChangedInternal(pairedDevices: Set<PairedDevice>, level: Double) {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "handleMiddleLevelChanged called with new level $level", null)
        try {
            // if latestInfo is null, create a new one
            if (latestInfo == null)
                // The if has no braces, so only this assignment depends on it.
                latestInfo = EqualizerInfoKT()

            val hasLeft = pairedDevices.any { d -> d.side == Side.LEFT }
            val hasRight = pairedDevices.any { d -> d.side == Side.RIGHT }

            // The snapshot provides the other bands when a side has no cached data. Middle takes
            // the event value.
            val newMiddleValue = getEqualizerData()
            // Example: no cached data, both sides paired, a device reading of (1.0, 0.5, 2.0) and
            // a middle event of -1.0 give left and right the same object, (1.0, -1.0, 2.0).
            newMiddleValue.middleLevel = level
            if (hasLeft) {
                if (latestInfo?.leftData == null) {
                    latestInfo?.leftData = newMiddleValue
                } else {
                    // With cached data, only middle changes, and bass and treble keep their cached
                    // values even if the device now differs.
                    latestInfo?.leftData?.middleLevel = level
                }
            }
            if (hasRight) {
                if (latestInfo?.rightData == null) {
                    latestInfo?.rightData = newMiddleValue
                } else {
                    latestInfo?.rightData?.middleLevel = level
                }
            }
            // The delegate is notified even when neither side matched, and then receives the cache
            // unchanged or newly created empty.
            equalizerEventsDelegate?.onLevelChanged(latestInfo)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - handleMiddleLevelChanged failure", null)
        }
    }

    private fun handleTrebleLevelChangedInternal(pairedDevices: Set<PairedDevice>, level: Double) {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "handleTrebleLevelChanged called with level $level", null)
        try {
            // if latestInfo is null, create a new one
            if (latestInfo == null) {
                latestInfo = EqualizerInfoKT()
            }
            val hasLeft = pairedDevices.any { d -> d.side == Side.LEFT }
            val hasRight = pairedDevices.any { d -> d.side == Side.RIGHT }

            // The snapshot provides the other bands when a side has no cached data. Treble takes
            // the event value.
            val newTrebleValue = getEqualizerData()
            // getEqualizerData throws when the service cannot be selected. The catch below then
            // logs and no event is sent, though latestInfo may already have been created empty
            // above.
            newTrebleValue.trebleLevel = level
            if (hasLeft) {
                if (latestInfo?.leftData == null) {
                    latestInfo?.leftData = newTrebleValue
                } else {
                    // Only treble is overwritten on a side that already has cached data.
                    latestInfo?.leftData?.trebleLevel = level
                }
            }
            if (hasRight) {
                if (latestInfo?.rightData == null) {
                    latestInfo?.rightData = newTrebleValue
                } else {
                    latestInfo?.rightData?.trebleLevel = level
                }
            }
            // As with the other bands, the delegate receives the whole cached info.
            equalizerEventsDelegate?.onLevelChanged(latestInfo)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - handleTrebleLevelChanged failure", null)
        }
    }

    private fun handleBassRangeChangedInternal(pairedDevices: Set<PairedDevice>, range: Range<Double>?) {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "handleBassRangeChanged called ", null)
        try {
            // if latestRangeInfo is null, create a new one
            if (latestRangeInfo == null) {
                // Created empty on the first range event if getRanges has not yet filled the
                // cache.
                latestRangeInfo = EqualizerRangeInfoKT()
            }
            val hasLeft = pairedDevices.any { d -> d.side == Side.LEFT }
            val hasRight = pairedDevices.any { d -> d.side == Side.RIGHT }

            // A null range clears min, max and steps for bass. The other bands come from a fresh
            // range snapshot.
            val newBassValue = getRangeData()
            // Example: a bass range event with min -6.0, max 6.0 and 13 steps sets those three
            // fields, and a null event sets all three to null.
            newBassValue.minBassLevel = range?.min
            newBassValue.maxBassLevel = range?.max
            newBassValue.bassSteps = range?.steps
            if (hasLeft) {
                // A side without cached data receives the whole snapshot. An existing side has
                // only its bass fields replaced.
                if (latestRangeInfo?.leftData == null) {
                    latestRangeInfo?.leftData = newBassValue
                } else {
                    // The three bass fields copied here equal the event's values, because the
                    // snapshot was patched with them above.
                    latestRangeInfo?.leftData?.minBassLevel = newBassValue.minBassLevel
                    latestRangeInfo?.leftData?.maxBassLevel = newBassValue.maxBassLevel
                    latestRangeInfo?.leftData?.bassSteps = newBassValue.bassSteps
                }
            }
            if (hasRight) {
                if (latestRangeInfo?.rightData == null) {
                    // With both sides paired and no cached data, right receives the same snapshot
                    // object as left.
                    latestRangeInfo?.rightData = newBassValue
                } else {
                    latestRangeInfo?.rightData?.minBassLevel = newBassValue.minBassLevel
                    latestRangeInfo?.rightData?.maxBassLevel = newBassValue.maxBassLevel
                    latestRangeInfo?.rightData?.bassSteps = newBassValue.bassSteps
                }
            }
            // The delegate receives the full cached range info; errors are only logged, as in the
            // level handlers.
            equalizerEventsDelegate?.onRangeChanged(latestRangeInfo)
        } catch (ex: Exception) {
            // Errors are only logged, and the delegate hears nothing about this event.
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - handleBassRangeChanged failure", null)
        }
    }

    private fun handleMiddleRangeChangedInternal(pairedDevices: Set<PairedDevice>, range: Range<Double>?) {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "handleMiddleRangeChanged called ", null)
        try {
            // if latestRangeInfo is null, create a new one
            if (latestRangeInfo == null) {
                // A braceless if, as in the middle level handler.
                latestRangeInfo = EqualizerRangeInfoKT()
            }
            val hasLeft = pairedDevices.any { d -> d.side == Side.LEFT }
            val hasRight = pairedDevices.any { d -> d.side == Side.RIGHT }

            // A null range clears min, max and steps for middle. The other bands come from a fresh
            // snapshot.
            val newMiddleValue = getRangeData()
            // The event's middle values replace the snapshot's, including nulls taken from a null
            // range.
            newMiddleValue.minMiddleLevel = range?.min
            newMiddleValue.maxMiddleLevel = range?.max
            newMiddleValue.middleSteps = range?.steps
            if (hasLeft) {
                if (latestRangeInfo?.leftData == null) {
                    latestRangeInfo?.leftData = newMiddleValue
                } else {
                    // Only middle's min, max and steps are replaced, and the cached bass and
                    // treble ranges stay as they were.
                    latestRangeInfo?.leftData?.minMiddleLevel = newMiddleValue.minMiddleLevel
                    latestRangeInfo?.leftData?.maxMiddleLevel = newMiddleValue.maxMiddleLevel
                    latestRangeInfo?.leftData?.middleSteps = newMiddleValue.middleSteps
                }
            }
            if (hasRight) {
                if (latestRangeInfo?.rightData == null) {
                    latestRangeInfo?.rightData = newMiddleValue
                } else {
                    latestRangeInfo?.rightData?.minMiddleLevel = newMiddleValue.minMiddleLevel
                    latestRangeInfo?.rightData?.maxMiddleLevel = newMiddleValue.maxMiddleLevel
                    latestRangeInfo?.rightData?.middleSteps = newMiddleValue.middleSteps
                }
            }
            // The full cached range info is sent, including sides that this event did not change.
            equalizerEventsDelegate?.onRangeChanged(latestRangeInfo)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - handleMiddleRangeChanged failure", null)
        }
    }

    private fun handleTrebleRangeChangedInternal(pairedDevices: Set<PairedDevice>, range: Range<Double>?) {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "handleTrebleRangeChanged called ", null)
        try {
            // if latestRangeInfo is null, create a new one
            if (latestRangeInfo == null)
                // Only this assignment depends on the braceless if.
                latestRangeInfo = EqualizerRangeInfoKT()

            val hasLeft = pairedDevices.any { d -> d.side == Side.LEFT }
            val hasRight = pairedDevices.any { d -> d.side == Side.RIGHT }

            // A null range clears min, max and steps for treble. The other bands come from a fresh
            // snapshot.
            val newTrebleValue = getRangeData()
            // For an unavailable treble band the snapshot already holds nulls, and these lines
            // replace them with the event's values.
            newTrebleValue.minTrebleLevel = range?.min
            newTrebleValue.maxTrebleLevel = range?.max
            newTrebleValue.trebleSteps = range?.steps
            if (hasLeft) {
                if (latestRangeInfo?.leftData == null) {
                    latestRangeInfo?.leftData = newTrebleValue
                } else {
                    // An existing side keeps its bass and middle ranges; only the treble fields
                    // change.
                    latestRangeInfo?.leftData?.minTrebleLevel = newTrebleValue.minTrebleLevel
                    latestRangeInfo?.leftData?.maxTrebleLevel = newTrebleValue.maxTrebleLevel
                    latestRangeInfo?.leftData?.trebleSteps = newTrebleValue.trebleSteps
                }
            }
            if (hasRight) {
                if (latestRangeInfo?.rightData == null) {
                    // When both sides are paired and neither had data, right gets the same object
                    // as left.
                    latestRangeInfo?.rightData = newTrebleValue
                } else {
                    latestRangeInfo?.rightData?.minTrebleLevel = newTrebleValue.minTrebleLevel
                    latestRangeInfo?.rightData?.maxTrebleLevel = newTrebleValue.maxTrebleLevel
                    latestRangeInfo?.rightData?.trebleSteps = newTrebleValue.trebleSteps
                }
            }
            // Errors from getRangeData land in the catch below, so a range event that arrives
            // while the service cannot be selected is logged and dropped.
            equalizerEventsDelegate?.onRangeChanged(latestRangeInfo)
        } catch (ex: Exception) {
            // The handler returns normally after logging, so the SDK observer that called it sees
            // no exception.
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, ex.message ?: "Exception - handleTrebleRangeChanged failure", null)
        }
    }
   
}
