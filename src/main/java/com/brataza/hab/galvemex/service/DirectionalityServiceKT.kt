/*
 * Exposes the hearing system's speech-focus setting as three directionality levels (Front, Medium,
 * Wide) on top of the SDK's AdvancedRemoteControl service, which SdkServiceActivator starts, stops
 * and selects. directionalityValueForType maps each level to a raw speech-focus value. It is
 * filled from the speech-focus range and is needed by every read, write and change event. Reads
 * round the raw value and snap it to a level. set looks up the raw value for a level, writes it
 * and then updates the active custom program. subscribe registers observers on the focus value and
 * range and keeps their tokens until unsubscribe releases them.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.DirectionalityTypeKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.internals.model.service.DirectionalityRangeInternal
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IDirectionalityEventsDelegateKT
import com.brataza.hab.galvemex.service.models.DirectionalityDataKT
import com.brataza.hab.galvemex.service.models.DirectionalityInfoKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService
import kotlinx.coroutines.CompletableDeferred
import kotlin.math.abs

/**
 * One instance holds the level map, the subscription tokens and the current delegate, so getInfo,
 * set and the change handlers all need the level map to have been loaded first.
 */
internal class DirectionalityServiceKT : ServiceBaseKT() {

    /**
     * Holds two tokens per active subscription, one for the level observer and one for the range
     * observer. They are released and the list is emptied only by unsubscribe.
     */
    private val subscriptionObserverTokens: MutableList<ObserverToken> = mutableListOf()
    /**
     * A non-null delegate means a subscription is active; subscribeInternal checks this to tear
     * the old one down before registering again.
     */
    private var directionalityEventsDelegate: IDirectionalityEventsDelegateKT? = null
    private var advancedRemoteControlSdkService: AdvancedRemoteControlService? = null
    private var latestInfo: DirectionalityInfoKT? = null
    private var latestRangeInfo: DirectionalityRangeInternal? = null
    /**
     * An empty map means the levels are not loaded yet. All three keys are always written
     * together, and the map is cleared as a whole, so a non-empty map always holds Front, Medium
     * and Wide. mutableMapOf keeps insertion order (Front, Medium, Wide), and the tie-break in
     * getDirectionalityTypeFor relies on that order.
     */
    private val directionalityValueForType: MutableMap<DirectionalityTypeKT, Double> =
        mutableMapOf()

    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.Directionality
    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.AdvancedRemoteControl

    // Always resolved through the activator; the stored field is only written on activation changes
    private val sdkService: AdvancedRemoteControlService?
        get() {
            // A null from select stays null. A non-null result of another type would make the cast
            // throw ClassCastException.
            return SdkServiceActivator.instance.select(SdkServiceType.AdvancedRemoteControl) as AdvancedRemoteControlService?
        }


    /**
     * An activation failure in the base check is reported as Success(false), meaning "not
     * supported", instead of a failure. Any other failure or success is returned unchanged.
     */
    override suspend fun isSupported(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        val isSupportedResult = super.isSupported(hearingSystemKT)

        if (isSupportedResult is SuspendableResultKT.Failure) {
            val exception = isSupportedResult.exception
            if (exception is ServiceActivationFailed) {
                return SuspendableResultKT.Success(false)
            }
        }

        return isSupportedResult
    }

    override suspend fun isActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "isActivated called",
            null
        )

        // Any exception, including one from matching the paired devices, is logged and returned as
        // Failure rather than thrown.
        return try {
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            val isAlreadyActivated =
                SdkServiceActivator.instance.isActivated(
                    SdkServiceType.AdvancedRemoteControl,
                    pairedDevices
                )
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                DirectionalityServiceKT::class.java.name,
                "isActivated exited with $isAlreadyActivated",
                null
            )
            // The activator flag alone is not enough: the result is true only if a service
            // instance can also be selected right now.
            SuspendableResultKT.Success(isAlreadyActivated && sdkService != null)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                e.message ?: "Exception - isActivated failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Starts the SDK service for the hearing system's paired devices. The reported result comes
     * from whether select finds an instance afterwards, not from start's return value.
     */
    override suspend fun activate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "activate called",
            null
        )
        return try {
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)

            advancedRemoteControlSdkService = SdkServiceActivator.instance.start(
                SdkServiceType.AdvancedRemoteControl,
                pairedDevices
            ) as AdvancedRemoteControlService?

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                DirectionalityServiceKT::class.java.name,
                "service activated:  ${sdkService != null}",
                null
            )

            SuspendableResultKT.Success(sdkService != null)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                e.message ?: "Exception - activate failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * The result is exactly the boolean from stop. The stored service field is cleared only when
     * stop reports true, so a false stop leaves it as it was.
     */
    override suspend fun deactivate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "deactivate called",
            null
        )
        return try {
            val deactivated =
                SdkServiceActivator.instance.stop(SdkServiceType.AdvancedRemoteControl)
            if (deactivated) {
                advancedRemoteControlSdkService = null
            }
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                DirectionalityServiceKT::class.java.name,
                "service deactivation successfully completed:  $deactivated",
                null
            )
            SuspendableResultKT.Success(deactivated)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                e.message ?: "Exception - deactivate failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Loading the levels suspends until a speech-focus range has been observed, or returns at once
     * if the map is already filled.
     */
    override suspend fun dispatchMandatoryOperationsInternal(pairedDevices: Set<PairedDevice>) {
        this.loadDirectionalityLevelValues()
    }

    /**
     * The non-suspending counterpart of loadDirectionalityLevelValues. It reads the range's
     * current value once instead of waiting for it, and does nothing when the map is already
     * filled.
     */
    fun updateDirectionalityLevelValues() {

        if (directionalityValueForType.isEmpty()) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                "Loading available directionality ranges",
                null
            )
            // Any null along this chain (no service, no range, no current value) leaves the map
            // empty.
            val range = sdkService?.speechFocus?.range?.value

            // Medium is placed halfway between the minimum and maximum of the speech focus range
            range?.let {
                directionalityValueForType[DirectionalityTypeKT.Front] = range.min
                directionalityValueForType[DirectionalityTypeKT.Medium] = (range.min + range.max) / 2
                directionalityValueForType[DirectionalityTypeKT.Wide] = range.max
            }
        }
    }

    /**
     * Returns only true. If the map is filled, the deferred completes immediately. Otherwise the
     * first non-null range delivered to the observer fills the map and completes it. If there is
     * no service or range, no observer is registered and nothing completes the deferred, so the
     * call stays suspended until its coroutine is cancelled.
     */
    suspend fun loadDirectionalityLevelValues(): Boolean {

        val job = CompletableDeferred<Boolean>()

        var observerToken: ObserverToken? = null

        if (directionalityValueForType.isEmpty()) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                DirectionalityServiceKT::class.java.name,
                "Loading available directionality ranges",
                null
            )

            val range = sdkService?.speechFocus?.range
            // Null range values are skipped and the observer keeps waiting. A second non-null
            // value before unregistering overwrites the map again, and its complete call has no
            // further effect.
            observerToken = range?.register { value ->
                value?.let {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Debug,
                        DirectionalityServiceKT::class.java.name,
                        "Available directionality ranges loaded. Front: ${value.min}, medium: ${(value.min + value.max) / 2}, wide: ${value.max}",
                        null
                    )
                    directionalityValueForType[DirectionalityTypeKT.Front] = value.min
                    // For example, a range of 0.0 to 1.0 gives Front 0.0, Medium 0.5 and Wide 1.0.
                    directionalityValueForType[DirectionalityTypeKT.Medium] = (value.min + value.max) / 2
                    directionalityValueForType[DirectionalityTypeKT.Wide] = value.max

                    job.complete(true)
                }
            }
        } else {
            job.complete(true)
        }

        // invokeOnCompletion runs at once if the deferred is already complete. In the
        // already-loaded branch observerToken is still null, so nothing is unregistered.
        job.invokeOnCompletion {
            observerToken?.unregister()
        }

        return job.await()
    }

    /**
     * getInfoInternal runs inside execute with the paired devices that execute supplies.
     */
    suspend fun getInfo(hearingSystemKT: HearingSystemKT): SuspendableResultKT<DirectionalityInfoKT> {
        return this.execute(hearingSystemKT) { pairedDevices ->
            return@execute this.getInfoInternal(pairedDevices)
        }
    }

    /**
     * Returns false without writing anything when the service reports it cannot update. On
     * success, the level's raw value is written and the active custom program is updated. Every
     * exception inside the block is logged and rethrown as ServiceExecutionFailed carrying its
     * message.
     */
    suspend fun set(
        hearingSystemKT: HearingSystemKT,
        directionalityType: DirectionalityTypeKT
    ): SuspendableResultKT<Boolean> {
        return this.execute(hearingSystemKT) { pairedDevices ->
            try {
                // The lambda obtains the advanced service through GalvemexMobile for the matched
                // devices. The non-null cast throws if the result is null or of another type, and
                // the catch below turns that into ServiceExecutionFailed.
                val remote = SdkServiceActivator.instance.getService(SdkServiceType.AdvancedRemoteControl) {
                    GalvemexMobile.shared.getBasicRemoteControlService(HearingSystemExtensions.matchPairedDevices(hearingSystemKT))
                        .advancedRemoteControlService
                } as AdvancedRemoteControlService
                val canUpdate = remote.canUpdate.value
                if (!canUpdate) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, EqualizerServiceKT::class.java.name, " - failure updating equalzier data, not in custom program", null)
                    return@execute false
                }

                // setInternal completes only with true or an exception, so await either continues
                // or throws into the catch below.
                this.setInternal(directionalityType).await()

                // setInternal already updates the active custom program after writing the value;
                // this is a second update of the same program.
                val updateProgramSuccess = this.updateProgram(pairedDevices).await()

                if (!updateProgramSuccess) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, DirectionalityServiceKT::class.java.name, " - failure updating directionality data, cannot update program. Will rollback to previous value.", null)
                    return@execute false
                }
                true
            } catch (exception: Exception) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, EqualizerServiceKT::class.java.name, exception.message ?: " - failure updating directionality data", null)
                throw ServiceExecutionFailed(this.serviceType, exception.message)
            }
        }
    }

    /**
     * The deferred completes with true when the SDK reports success. On failure it completes
     * exceptionally with the exception built by HABExceptionFactoryKT, so callers that await see
     * that exception thrown.
     */
    private fun updateProgram(pairedDevices: Set<PairedDevice>): CompletableDeferred<Boolean> {
        val job = CompletableDeferred<Boolean>()

        val remote = SdkServiceActivator.instance.getService(SdkServiceType.AdvancedRemoteControl) {
            GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices).advancedRemoteControlService
        } as AdvancedRemoteControlService
        remote.updateActiveCustomProgram(null) {
            when (it) {
                is AsyncResult.Success -> job.complete(true)
                is AsyncResult.Failure -> job.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(this.serviceType, it))
            }
        }

        return job
    }

    /**
     * With a null delegate, any existing subscription is still removed, and the result is false.
     */
    suspend fun subscribe(hearingSystemKT: HearingSystemKT, delegate: IDirectionalityEventsDelegateKT?): SuspendableResultKT<Boolean> {
        return this.execute(hearingSystemKT) { pairedDevices ->
            this.subscribeInternal(delegate)
        }
    }

    /**
     * Returns Success(true) whenever unregistering does not throw, including when nothing was
     * subscribed. An exception from any token is returned as Failure.
     */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "unsubscribe called",
            null
        )

        try {
            subscriptionObserverTokens.forEach { it?.unregisterSafely() }
            // Clearing the list stops a later unsubscribe from unregistering the same tokens
            // again, and lets the next subscribe start with an empty list.
            subscriptionObserverTokens.clear()
            directionalityEventsDelegate = null

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                DirectionalityServiceKT::class.java.name,
                "unsubscribe exited with ${true}",
                null
            )

            return SuspendableResultKT.Success(true)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                e.message ?: "Exception - unsubscribe failure",
                null
            )

            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Returns null when the levels are not loaded. Values at or beyond the Front or Wide boundary
     * snap to that level, and values between them go to the nearest level.
     */
    private fun getDirectionalityTypeFor(value: Double): DirectionalityTypeKT? {

        // Rounds to two decimals: 0.337 becomes 33.7, rint gives 34.0, and the result is 0.34.
        // rint rounds a half to the even neighbour, so 12.5 becomes 12.0.
        val level = (Math.rint(value * 100) / 100)

        if (directionalityValueForType.isEmpty()) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                "Unable to load list of directionality values!",
                null
            )
            return null
        }

        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "Getting directionality type for rounded value: $level, with front boundary of : ${directionalityValueForType[DirectionalityTypeKT.Front]} and wide boundary of: ${directionalityValueForType[DirectionalityTypeKT.Wide]}",
            null
        )

        // The !! operators hold because a non-empty map always contains both boundary keys.
        if (level <= directionalityValueForType[DirectionalityTypeKT.Front]!!) {
            return DirectionalityTypeKT.Front
        } else if (level >= directionalityValueForType[DirectionalityTypeKT.Wide]!!) {
            return DirectionalityTypeKT.Wide
        }


        // Between the boundaries, pick the nearest level (the first one on a tie)
        val nearestDiffValue = directionalityValueForType.values.minOf { abs(level - it) }
        // nearestDiffValue is the minimum over these same values, so some entry always passes the
        // test. With levels 0.0, 0.5 and 1.0, a value of 0.3 gives differences 0.3, 0.2 and 0.7
        // and returns Medium. A value of 0.25 ties Front and Medium at 0.25 and returns Front. A
        // NaN level fails every comparison and falls through to null.
        for ((directionalityType, levelValue) in directionalityValueForType) {
            val absDiffValue = abs(level - levelValue)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                DirectionalityServiceKT::class.java.name,
                "Comparing value: ${level} with levelValue: ${levelValue} of ${directionalityType}, absDiffValue: ${absDiffValue}",
                null
            )

            if (absDiffValue <= nearestDiffValue) {
                return directionalityType
            }
        }
        return null
    }

    /**
     * Returns null, after logging, when the value cannot be mapped to a level. Otherwise it
     * returns info whose available types are the map's keys in insertion order.
     */
    private fun createDirectionalityInfoFrom(value: Double): DirectionalityInfoKT? {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "Creating directionality info from value: ${value}",
            null
        )
        val directionalityType = getDirectionalityTypeFor(value) ?: run {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                "Unable to construct directionality level from value ${value}",
                null
            )
            return null
        }
        val directionalityData = DirectionalityDataKT(
            directionalityType,
            directionalityValueForType.keys.toTypedArray()
        )
        // The same data object is passed for both the left and the right side, so both always
        // report one shared level.
        return DirectionalityInfoKT(directionalityData, directionalityData)
    }


    /**
     * Completes with true only after both the value write and the custom-program update succeed. A
     * missing raw value (for example an empty map) or a failure from either SDK call completes it
     * exceptionally. If no service is selected, the !! throws from this method directly instead of
     * through the deferred.
     */
    private fun setInternal(directionalityType: DirectionalityTypeKT): CompletableDeferred<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DirectionalityServiceKT::class.java.name, "speech optimization set called with level ${directionalityType}", null)

        val job = CompletableDeferred<Boolean>()
        val directionalityValue = directionalityValueForType[directionalityType]

        if (directionalityValue == null) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, DirectionalityServiceKT::class.java.name, "Unable to set provided directionality type", null)
            job.completeExceptionally(ServiceExecutionFailed(this.serviceType, "Unable to set provided directionality type"))
            return job
        }

        sdkService!!.speechFocus.setValue(directionalityValue) { result ->

            when (result) {
                is AsyncResult.Success -> {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DirectionalityServiceKT::class.java.name, "Correctly set directionality value to $directionalityValue", null)
                    // The service is resolved again through the activator inside the callback
                    // rather than captured from the outer call.
                    sdkService!!.updateActiveCustomProgram(null) { updateActiveCustomProgramResult ->
                        when (updateActiveCustomProgramResult) {
                            is AsyncResult.Failure -> {
                                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, DirectionalityServiceKT::class.java.name, "Error updating active custom program: ${updateActiveCustomProgramResult.error.description}", null)
                                job.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(this.serviceType, updateActiveCustomProgramResult))
                            }

                            is AsyncResult.Success -> {
                                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Info, DirectionalityServiceKT::class.java.name, "Successfully updated active custom program with new settings", null)
                                job.complete(true)
                            }
                        }
                    }
                }

                is AsyncResult.Failure -> {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, DirectionalityServiceKT::class.java.name, "Error setting directionality value: ${result.error.description}", null)
                    job.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(this.serviceType, result))
                }
            }
        }

        return job
    }

    /**
     * Throws ServiceExecutionFailed when the speech-focus value is missing or cannot be mapped to
     * a level. On success, it also stores the result as latestInfo.
     */
    private fun getInfoInternal(pairedDevices: Set<PairedDevice>): DirectionalityInfoKT {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "getInfo called",
            null
        )

        val speechFocus = this.sdkService!!.speechFocus
        // The observer is unregistered in the same expression that registers it, so it only logs a
        // value the SDK delivers before the unregister call.
        speechFocus.value.register { value ->
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DirectionalityServiceKT::class.java.name, "getInfo observer level: $value", null)
        }.unregister()

        // This checks the observable itself; the raw level is then read from its own value
        // property on the next step.
        val value = speechFocus.value ?: run {
            throw ServiceExecutionFailed(this.serviceType,"Unable to retrieve directionality value")
        }

        val directionalityInfo = createDirectionalityInfoFrom(value.value) ?: run {
            throw ServiceExecutionFailed(this.serviceType,"Unable to retrieve directionality value")
        }
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DirectionalityServiceKT::class.java.name, "Correctly retrieved directionality value: ${directionalityInfo.leftData?.directionalityType}", null)

        this@DirectionalityServiceKT.latestInfo = directionalityInfo

        return directionalityInfo
    }

    /**
     * Any existing subscription is dropped first. A non-null delegate then gets observers on both
     * the focus level and its range. Any exception, such as the !! when no service is selected, is
     * logged and rethrown as ServiceSubscriptionFailed.
     */
    private suspend fun subscribeInternal(delegate: IDirectionalityEventsDelegateKT?): Boolean {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "subscribe called",
            null
        )

        try {
            if (this.directionalityEventsDelegate != null) {
                // Unsubscribing first keeps observers from piling up when subscribe is called
                // repeatedly; the old tokens are released and the old delegate is cleared.
                this.unsubscribe()
            }

            if (delegate != null) {
                // The delegate is stored before the observers are registered, so the level handler
                // already finds it on any callback that follows.
                this.directionalityEventsDelegate = delegate
                val speechFocus = this.sdkService!!.speechFocus
                subscriptionObserverTokens.add(speechFocus.value.register { value ->
                    this@DirectionalityServiceKT.handleSpeechFocusLevelChangedInternal(value)
                })
                // A range change clears the level map and rebuilds it, so the level boundaries
                // follow the device's current range.
                subscriptionObserverTokens.add(speechFocus.range.register { value ->
                    this@DirectionalityServiceKT.handleSpeechFocusRangeChangedInternal(value)
                })

                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    DirectionalityServiceKT::class.java.name,
                    "subscribe exited with ${true}",
                    null
                )
                return true
            } else {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    DirectionalityServiceKT::class.java.name,
                    "subscribe exited with ${false}",
                    null
                )
                return false
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                DirectionalityServiceKT::class.java.name,
                e.message ?: "Exception - subscribe failure",
                null
            )
            throw ServiceSubscriptionFailed(this.serviceType, e.message)
        }
    }

    /**
     * Null levels are ignored. Otherwise the level is mapped to info, stored as latestInfo and
     * passed to the delegate if one is set.
     */
    private fun handleSpeechFocusLevelChangedInternal(value: Double?) {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            DirectionalityServiceKT::class.java.name,
            "Directionality level changed to ${value}",
            null
        )

        when (value) {
            null -> {
                return
            }
        }

        // A level that maps to no type (empty map) is dropped silently.
        val directionalityInfo = createDirectionalityInfoFrom(value) ?: return
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DirectionalityServiceKT::class.java.name, "Correctly retrieved directionality value: ${directionalityInfo.leftData?.directionalityType}", null)

        this.latestInfo = directionalityInfo
        // Without a delegate, the new info is still stored as latestInfo, but no event is sent.
        val currentDelegate = this.directionalityEventsDelegate ?: return

        currentDelegate.onDirectionalityChanged(directionalityInfo)
    }

    /**
     * The received range argument is not read. The map is rebuilt from the service's current range
     * value instead, and if that is unavailable the map stays empty, so later level changes
     * produce no events until the levels are loaded again.
     */
    private fun handleSpeechFocusRangeChangedInternal(value: Range<Double>?) {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, DirectionalityServiceKT::class.java.name, "handleSpeechFocusRangeChangedInternal called ", null)
        directionalityValueForType.clear()
        this.updateDirectionalityLevelValues()
    }

}
