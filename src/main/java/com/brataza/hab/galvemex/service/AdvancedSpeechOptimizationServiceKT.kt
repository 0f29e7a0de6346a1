/*
 * Wraps the SDK's advanced remote control service so a hearing system's soft/loud noise level can
 * be read and set as a loud sound intensity, and so level changes reach a listener. Activation,
 * deactivation and status checks go through SdkServiceActivator, while getInfo, set and subscribe
 * run their work inside the base class execute, which hands each lambda the paired device set. A
 * cached min/max range (latestRangeInfo) must be present, filled by
 * dispatchMandatoryOperationsInternal or by the range observer, before any level can be mapped to
 * an intensity. The class also caches the last info object, which the level observer updates in
 * place, and keeps observer tokens until unsubscribe releases them.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT.Companion.externalLogger
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.LoudSoundIntensityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.AdvancedServiceExtensions
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.internals.model.service.AdvancedSpeechOptimizationRangeData
import com.brataza.hab.galvemex.internals.model.service.AdvancedSpeechOptimizationRangeInternal
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IAdvancedSpeechOptimizationEventsDelegateKT
import com.brataza.hab.galvemex.service.models.AdvancedSpeechOptimizationDataKT
import com.brataza.hab.galvemex.service.models.AdvancedSpeechOptimizationInfoKT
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
 * Implementation of the [ServiceTypeKT.AdvancedSpeechOptimization] service
 * @see [ServiceTypeKT.AdvancedSpeechOptimization]
 */
class AdvancedSpeechOptimizationServiceKT : ServiceBaseKT() {
    /**
     * Identifies this wrapper to the base class; the native service it drives is the separate
     * nativeServiceUsed below.
     */
    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.AdvancedSpeechOptimization
    /**
     * Every activator call in this class passes SdkServiceType.AdvancedRemoteControl directly
     * rather than reading this property, so changing it alone does not change which native service
     * is started or stopped.
     */
    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.AdvancedRemoteControl

    /**
     * Keys for subscriptionObserverTokens; one token per observed SDK property, so a second
     * subscription under the same key replaces the stored token.
     */
    companion object {
        /**
         * Key for the token returned when registering on the soft/loud noise value.
         */
        private const val ADVANCED_SPEECH_OPTIMIZATION_SOFT_LOUD_OBSERVER_TOKEN_KEY =
            "speechOptimizationSoftLoudObserverTokenKey"

        /**
         * Key for the token returned when registering on the soft/loud noise range.
         */
        private const val ADVANCED_SPEECH_OPTIMIZATION_SOFT_LOUD_RANGE_OBSERVER_TOKEN_KEY =
            "speechOptimizationSoftLoudRangeObserverTokenKey"
    }

    /**
     * Native service, always resolved through [SdkServiceActivator]
     */
    private var advancedRemoteControlSdkService: AdvancedRemoteControlService? = null
        get() = SdkServiceActivator.instance.select(SdkServiceType.AdvancedRemoteControl) as AdvancedRemoteControlService?

    /**
     * [IAdvancedSpeechOptimizationEventsDelegateKT] implementation - Listener of service events
     */
    private var advancedSpeechOptimizationEventsDelegate: IAdvancedSpeechOptimizationEventsDelegateKT? =
        null

    /**
     * Latest [AdvancedSpeechOptimizationInfoKT] - Cache
     */
    private var latestInfo: AdvancedSpeechOptimizationInfoKT? = null

    /**
     * Latest [AdvancedSpeechOptimizationRangeInternal?] - Cache
     */
    private var latestRangeInfo: AdvancedSpeechOptimizationRangeInternal? = null

    /**
     * Map of ObserverToken -> Cancel observation of service events
     */
    private var subscriptionObserverTokens: MutableMap<String, ObserverToken> = mutableMapOf()

    /**
     * Clients trying to use a non-supported service receive a positive answer with a [false] value
     * @param hearingSystemKT
     * @return SuspendableResultKT<Boolean>
     */
    override suspend fun isSupported(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        // The base class decides support; this override only reinterprets its failures.
        val result = super.isSupported(hearingSystemKT)

        // Mapping, for example: Failure(ServiceActivationFailed) becomes Success(false), Failure
        // with any other exception is returned unchanged, and Success passes through as it is.
        return when (result) {
            is SuspendableResultKT.Failure -> {
                // Only an activation failure is treated as "not supported"; other errors still
                // reach the caller as Failure.
                when (result.exception) {
                    is ServiceActivationFailed -> SuspendableResultKT.Success(false)
                    else -> result
                }
            }

            else -> result
        }
    }

    /**
     * Attempt to verify if the [nativeServiceUsed] is activated
     * @param hearingSystemKT
     * @return Boolean
     */
    override suspend fun isActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {

        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "isActivated called",
            null
        )

        return try {
            // Resolves which SDK paired devices belong to this hearing system; the activator
            // checks activation against that set.
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)

            // Asks the activator whether the native service is running for these devices; any
            // exception here ends in the Failure branch below.
            val isActivatedResponse =
                SdkServiceActivator.instance.isActivated(
                    SdkServiceType.AdvancedRemoteControl,
                    pairedDevices
                )
            externalLogger?.log(
                LogSeverityKT.Debug,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                "isActivated exited with $isActivatedResponse",
                null
            )
            // Both conditions must hold: for example the activator may report true while select
            // still returns no service, and the result is then Success(false).
            SuspendableResultKT.Success(isActivatedResponse && advancedRemoteControlSdkService != null)
        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - isActivated failure",
                null
            )
            SuspendableResultKT.Failure(exception = e)
        }
    }

    /**
     * Attempt to activate the [nativeServiceUsed] using the custom activator [SdkServiceActivator]
     * @param hearingSystemKT
     * @return Success with true if the native service is available, Failure in case of exceptions
     */
    override suspend fun activate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {

        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "activate called",
            null
        )

        return try {
            // Same device matching as isActivated, so activation and status checks use the same
            // device set.
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)

            // The cast is to a non-null type, so a null from start throws here and the caller
            // receives Failure rather than Success(false).
            advancedRemoteControlSdkService =
                SdkServiceActivator.instance.start(SdkServiceType.AdvancedRemoteControl, pairedDevices) as AdvancedRemoteControlService

            externalLogger?.log(
                LogSeverityKT.Debug,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                "service activated:  ${advancedRemoteControlSdkService != null}",
                null
            )

            // The property getter reads the service from the activator, so this reports whether
            // select returns a service after start.
            SuspendableResultKT.Success(advancedRemoteControlSdkService != null)
        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - activate failure",
                null
            )
            SuspendableResultKT.Failure(exception = e)
        }
    }

    /**
     * Attempt to deactivate the [nativeServiceUsed] using the custom activator [SdkServiceActivator]
     * @param hearingSystemKT
     * @return Success with true if it has been possible to deactivate the [nativeServiceUsed], Failure in case of exceptions
     */
    override suspend fun deactivate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {

        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "deactivate called",
            null
        )

        return try {
            // A false stop answer is not an error: it is returned as Success(false) and the
            // service reference is left as it was.
            val stopResponse: Boolean =
                SdkServiceActivator.instance.stop(SdkServiceType.AdvancedRemoteControl)
            // The reference is cleared only when the activator confirms the stop.
            if (stopResponse) advancedRemoteControlSdkService = null
            externalLogger?.log(
                LogSeverityKT.Debug,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                "service deactivation successfully completed:  $stopResponse",
                null
            )
            SuspendableResultKT.Success(stopResponse)
        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - deactivate failure",
                null
            )
            SuspendableResultKT.Failure(exception = e)
        }
    }

    /**
     * Loads and caches the soft/loud noise ranges if they are not cached yet
     */
    override suspend fun dispatchMandatoryOperationsInternal(pairedDevices: Set<PairedDevice>) {
        // Ranges are loaded once; later calls keep the cache. getRangesInternal returns null on
        // error, which leaves the cache empty, so the next call tries again.
        if (latestRangeInfo == null) {
            // Any non-null result counts as loaded, even when both sides or both levels are null;
            // after that only handleSoftLoudRangeChangedInternal refreshes the range.
            latestRangeInfo = getRangesInternal(pairedDevices)
        }
    }

    /**
     * Attempt to retrieve infos about a [hearingSystemKT]
     * @param hearingSystemKT
     * @return AdvancedSpeechOptimizationInfoKT
     */
    suspend fun getInfo(hearingSystemKT: HearingSystemKT): SuspendableResultKT<AdvancedSpeechOptimizationInfoKT> {
        // getInfoInternal throws on failure; the exception surfaces through execute rather than
        // from this method directly.
        return execute(hearingSystemKT) { pairedDevices -> getInfoInternal(pairedDevices) }
    }

    /**
     * Attempt to set the new loud sound intensity value for a [hearingSystemKT]
     * @param hearingSystemKT
     * @param intensity Loud sound intensity value
     * @return Boolean, false if the value cannot be applied to the active program
     * @throws ServiceExecutionFailed in case of service catch exceptions
     */
    suspend fun set(
        hearingSystemKT: HearingSystemKT,
        intensity: LoudSoundIntensityKT,
    ): SuspendableResultKT<Boolean> {
        // The lambda returns false for "could not apply" cases and throws ServiceExecutionFailed
        // for errors, so callers can tell the two apart.
        return execute(hearingSystemKT) { pairedDevices ->

            try {

                // The lambda passed to getService builds the service from the shared mobile SDK's
                // basic remote control service for this hearing system's paired devices.
                val advancedRemoteControlService =
                    SdkServiceActivator
                        .instance.getService(
                            SdkServiceType.AdvancedRemoteControl
                        ) {
                            GalvemexMobile.shared.getBasicRemoteControlService(HearingSystemExtensions.matchPairedDevices(hearingSystemKT)).advancedRemoteControlService
                        } as AdvancedRemoteControlService

                // When the SDK reports that the active program cannot be updated, nothing is
                // written and the result is false.
                if (!advancedRemoteControlService.canUpdate.value) {
                    externalLogger?.log(
                        LogSeverityKT.Error,
                        EqualizerServiceKT::class.java.name,
                        " - failure updating equalzier data, not in custom program",
                        null
                    )
                    return@execute false
                }

                // await rethrows when setInternal completes exceptionally (missing ranges, unknown
                // intensity, SDK failure), so control jumps to the catch below. setInternal also
                // asks for a program update once the value is set.
                setInternal(intensity).await()

                // A second update of the active custom program through updateProgram, using the
                // paired devices from execute; a failure completes the deferred exceptionally and
                // await rethrows it.
                val result = updateProgram(pairedDevices).await()

                if (!result) {
                    externalLogger?.log(
                        LogSeverityKT.Error,
                        AdvancedSpeechOptimizationServiceKT::class.java.name,
                        " - failure updating advanced speech optimization data, cannot update program. Will rollback to previous value.",
                        null
                    )
                    return@execute false
                }

                // Reached only after the value was set and the program update succeeded.
                true
            } catch (e: Exception) {
                externalLogger?.log(
                    LogSeverityKT.Error,
                    EqualizerServiceKT::class.java.name,
                    e.message ?: " - failure updating equalzier data",
                    null
                )
                // Every exception, including ServiceExecutionFailed from setInternal, is rewrapped
                // as ServiceExecutionFailed with the original message.
                throw ServiceExecutionFailed(serviceType, e.message)
            }

        }
    }

    /**
     * Applies the current settings to the active custom program
     * @return CompletableDeferred completed with true on success, exceptionally on failure
     */
    @Throws(SMException::class)
    private fun updateProgram(pairedDevices: Set<PairedDevice>): CompletableDeferred<Boolean> {
        // Bridges the SDK callback to a coroutine: the caller awaits this deferred, which the
        // callback completes.
        val completableDeferred = CompletableDeferred<Boolean>()

        // Same lookup as in set, but the fallback lambda uses the already matched pairedDevices.
        val advancedRemoteControlService =
            SdkServiceActivator
                .instance.getService(
                    SdkServiceType.AdvancedRemoteControl
                ) {
                    GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices).advancedRemoteControlService
                } as AdvancedRemoteControlService

        // Passing null asks the SDK to update the active custom program with its current settings;
        // the call returns at once and the outcome arrives in the callback.
        advancedRemoteControlService.updateActiveCustomProgram(
            null
        ) { result ->
            when (result) {
                is AsyncResult.Success -> {
                    // Only ever completes with true, so an awaiting caller sees either true or an
                    // exception.
                    completableDeferred.complete(true)
                }

                is AsyncResult.Failure -> {
                    // The SDK failure is converted into this library's exception type, tagged with
                    // this service type.
                    completableDeferred.completeExceptionally(
                        HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                            serviceType,
                            result
                        )
                    )
                }
            }
        }

        // Returned before the callback has run; the caller must await it to get the result.
        return completableDeferred
    }


    /**
     * Attempt to register for AdvancedSpeechOptimizationService events
     * @param hearingSystemKT
     * @param delegate Listener for AdvancedSpeechOptimization events
     * @return Boolean
     */
    suspend fun subscribe(
        hearingSystemKT: HearingSystemKT,
        delegate: IAdvancedSpeechOptimizationEventsDelegateKT,
    ): SuspendableResultKT<Boolean> {
        // The paired devices are not needed here; subscribeInternal works on the native service
        // and the delegate only.
        return execute(hearingSystemKT) { _ -> subscribeInternal(delegate) }
    }

    /**
     * Attempt to unregister for AdvancedSpeechOptimizationService events
     * @return Success with true, Failure in case of exceptions
     */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {

        // Unlike subscribe, this does not go through execute, so it needs no hearing system and
        // can run even with nothing subscribed (the map is then empty and the result is still
        // true).
        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "unsubscribe called",
            null
        )

        return try {
            // Each stored token is released so the SDK stops calling the two handlers.
            subscriptionObserverTokens.values.forEach { it?.unregisterSafely() }
            // Clearing lets the next subscribeInternal store fresh tokens under the same keys.
            subscriptionObserverTokens.clear()
            // With no delegate, subscribeInternal sees no previous subscription to drop.
            advancedSpeechOptimizationEventsDelegate = null
            externalLogger?.log(
                LogSeverityKT.Debug,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                "unsubscribe exited with true",
                null
            )
            SuspendableResultKT.Success(true)
        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - unsubscribe failure",
                null
            )
            SuspendableResultKT.Failure(
                exception = e
            )
        }
    }

    /**
     * Attempt to set the new loud sound intensity value
     * @param loudSoundIntensity Loud sound intensity value
     * @return CompletableDeferred completed with true on success, exceptionally with [ServiceExecutionFailed] or an SDK failure otherwise
     */
    private fun setInternal(loudSoundIntensity: LoudSoundIntensityKT): CompletableDeferred<Boolean> {

        // Every failure path below completes the deferred exceptionally instead of throwing, so
        // errors surface when the caller awaits.
        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "speech optimization set called with level $loudSoundIntensity",
            null
        )

        val completableDeferred = CompletableDeferred<Boolean>()

        try {
            // Uses the left range when present and falls back to the right; for example a
            // right-only device set yields leftData null and the right range is used.
            val rangeData =
                latestRangeInfo?.leftData ?: latestRangeInfo?.rightData

            // Both levels are required to build the intensity steps; a missing range or a missing
            // bound ends in "Ranges not loaded".
            if (rangeData != null && rangeData.minLevel != null && rangeData.maxLevel != null
            ) {
                // Builds a map from each LoudSoundIntensityKT case to the SDK level value for the
                // cached min/max range.
                val stepsForIntensity =
                    AdvancedServiceExtensions.generateLoudSoundIntensitySteps(
                        rangeData.minLevel!!,
                        rangeData.maxLevel!!
                    )

                // An intensity with no entry in the generated steps cannot be written and fails
                // with "Unable to compute intensity step value".
                if (stepsForIntensity.containsKey(loudSoundIntensity)) {
                    // Writes the mapped level to the SDK; the nested callbacks run later, after
                    // this method has already returned the deferred.
                    advancedRemoteControlSdkService!!.softLoudNoise.setValue(
                        stepsForIntensity.getValue(loudSoundIntensity)
                    ) { setResult ->
                        when (setResult) {
                            is AsyncResult.Success -> {
                                externalLogger?.log(
                                    LogSeverityKT.Debug,
                                    AdvancedSpeechOptimizationServiceKT::class.java.name,
                                    "machine optimization settings completed successfully",
                                    null
                                )

                                // Read again inside the callback; the property getter fetches the
                                // service from the activator on each access.
                                val advancedRemoteControlService =
                                    advancedRemoteControlSdkService!!

                                // After the value is accepted, the active custom program is
                                // updated so the new level takes effect; the deferred completes
                                // only after this second callback.
                                advancedRemoteControlService.updateActiveCustomProgram(
                                    null
                                ) { updateResult ->
                                    when (updateResult) {
                                        is AsyncResult.Failure -> {
                                            externalLogger?.log(
                                                LogSeverityKT.Error,
                                                DirectionalityServiceKT::class.java.name,
                                                "Error updating active custom program: ${updateResult.error.description}",
                                                null
                                            )

                                            // A program update failure is converted into this
                                            // library's exception type, tagged with this service
                                            // type.
                                            completableDeferred.completeExceptionally(
                                                HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                                                    serviceType,
                                                    updateResult
                                                )
                                            )
                                        }

                                        is AsyncResult.Success -> {
                                            externalLogger?.log(
                                                LogSeverityKT.Info,
                                                AdvancedSpeechOptimizationServiceKT::class.java.name,
                                                "Successfully updated active custom program with new settings",
                                                null
                                            )

                                            // Success is reported only when both the set and the
                                            // program update succeeded.
                                            completableDeferred.complete(true)
                                        }
                                    }
                                }
                            }

                            is AsyncResult.Failure -> {
                                externalLogger?.log(
                                    LogSeverityKT.Error,
                                    AdvancedSpeechOptimizationServiceKT::class.java.name,
                                    setResult.error.description,
                                    null
                                )
                                // A rejected set skips the program update and fails the deferred
                                // with the converted SDK error.
                                completableDeferred.completeExceptionally(
                                    HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                                        serviceType,
                                        setResult
                                    )
                                )
                            }
                        }
                    }
                } else {
                    externalLogger?.log(
                        LogSeverityKT.Error,
                        AdvancedSpeechOptimizationServiceKT::class.java.name,
                        "Unable to compute intensity step value",
                        null
                    )
                    // Fails the deferred instead of throwing, like the other failure paths.
                    completableDeferred.completeExceptionally(
                        ServiceExecutionFailed(
                            serviceType,
                            "Unable to compute intensity step value"
                        )
                    )
                }
            } else {
                externalLogger?.log(
                    LogSeverityKT.Error,
                    AdvancedSpeechOptimizationServiceKT::class.java.name,
                    "Ranges not loaded",
                    null
                )

                // Failing here instead of writing a guessed level keeps values within the loaded
                // range.
                completableDeferred.completeExceptionally(
                    ServiceExecutionFailed(
                        serviceType,
                        "Ranges not loaded"
                    )
                )
            }

        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - set failure",
                null
            )

            // Catches synchronous errors raised before the SDK callbacks are registered, such as a
            // missing native service at the non-null assertion above.
            completableDeferred.completeExceptionally(
                ServiceExecutionFailed(
                    serviceType,
                    e.message
                )
            )
        }

        // May already be completed (for the failure paths) or still pending on the SDK callbacks.
        return completableDeferred
    }

    /**
     * Attempt to retrieve the loud sound intensity value for [pairedDevices].
     * Side data is filled only for the sides present in [pairedDevices]
     * @return [AdvancedSpeechOptimizationInfoKT]
     * @throws ServiceExecutionFailed in case of service catch exceptions
     */
    private fun getInfoInternal(pairedDevices: Set<PairedDevice>): AdvancedSpeechOptimizationInfoKT {

        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "getInfo called",
            null
        )

        try {
            // Left range first, right as fallback, as in setInternal.
            val rangeData =
                latestRangeInfo?.leftData ?: latestRangeInfo?.rightData

            if (rangeData != null) {
                // A range with a missing bound cannot map a level, so the call fails with "No
                // value".
                if (rangeData.minLevel != null && rangeData.maxLevel != null) {
                    // Side presence decides which sides of the result are filled, not the range
                    // data.
                    val hasLeft = pairedDevices.any { it.side == Side.LEFT }
                    val hasRight = pairedDevices.any { it.side == Side.RIGHT }

                    // Maps the SDK's current level to the nearest intensity case within the cached
                    // min/max.
                    val intensity = AdvancedServiceExtensions.closestLoudSoundIntensityCase(
                        advancedRemoteControlSdkService!!.softLoudNoise.value.value,
                        rangeData.minLevel!!,
                        rangeData.maxLevel!!
                    )

                    // Both sides get the same intensity; for example a set holding only a LEFT
                    // device yields leftData filled and rightData null.
                    val leftData = if (hasLeft) {
                        AdvancedSpeechOptimizationDataKT(
                            intensity
                        )
                    } else {
                        null
                    }
                    val rightData = if (hasRight) {
                        AdvancedSpeechOptimizationDataKT(
                            intensity
                        )
                    } else {
                        null
                    }

                    val response =
                        AdvancedSpeechOptimizationInfoKT(
                            leftData,
                            rightData
                        )

                    // The same object is returned to the caller and later changed in place by
                    // handleSoftLoudLevelChangedInternal, so a held result can change after it was
                    // returned.
                    latestInfo = response

                    externalLogger?.log(
                        LogSeverityKT.Debug,
                        AdvancedSpeechOptimizationServiceKT::class.java.name,
                        "getInfo exited with AdvancedSpeechOptimizationInfoKT",
                        null
                    )
                    return latestInfo as AdvancedSpeechOptimizationInfoKT
                } else {
                    externalLogger?.log(
                        LogSeverityKT.Error,
                        AdvancedSpeechOptimizationServiceKT::class.java.name,
                        "No value",
                        null
                    )

                    // Thrown inside the try, so the catch below rewraps it with the same message.
                    throw ServiceExecutionFailed(
                        serviceType,
                        "No value"
                    )
                }
            } else {
                externalLogger?.log(
                    LogSeverityKT.Error,
                    AdvancedSpeechOptimizationServiceKT::class.java.name,
                    "Range not found",
                    null
                )

                // No range for either side means dispatchMandatoryOperationsInternal or the range
                // observer has not filled the cache.
                throw ServiceExecutionFailed(
                    serviceType,
                    "Range not found"
                )
            }

        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - getInfo failure",
                null
            )
            // Every failure leaves as ServiceExecutionFailed carrying the original message, so "No
            // value" and "Range not found" keep their text.
            throw ServiceExecutionFailed(
                serviceType,
                e.message
            )
        }
    }

    /**
     * Reads the soft/loud noise range for the sides present in [pairedDevices]
     * @return [AdvancedSpeechOptimizationRangeInternal], null in case of exceptions
     */
    private fun getRangesInternal(pairedDevices: Set<PairedDevice>): AdvancedSpeechOptimizationRangeInternal? {

        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "getRanges called",
            null
        )

        try {

            // Only sides present in the paired set get range data; the other side stays null.
            val hasLeft = pairedDevices.any { it.side == Side.LEFT }
            val hasRight = pairedDevices.any { it.side == Side.RIGHT }

            // Throws when no native service is available; the catch turns that into a null result.
            val softLoudNoise = advancedRemoteControlSdkService!!.softLoudNoise

            // Both sides read the same SDK range, so when both are present they carry identical
            // bounds.
            val leftRangeData =
                if (hasLeft) AdvancedSpeechOptimizationRangeData(
                    softLoudNoise.range.value?.min,
                    softLoudNoise.range.value?.max
                ) else null

            // When the range has no current value, min and max are null, which later calls report
            // as "No value" or "Ranges not loaded".
            val rightRangeData =
                if (hasRight) AdvancedSpeechOptimizationRangeData(
                    softLoudNoise.range.value?.min,
                    softLoudNoise.range.value?.max
                ) else null

            val response =
                AdvancedSpeechOptimizationRangeInternal(
                    leftRangeData,
                    rightRangeData
                )

            externalLogger?.log(
                LogSeverityKT.Debug,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                "getRanges exited with AdvancedSpeechOptimizationRangeInternal",
                null
            )

            return response

        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - getRanges failure",
                null
            )

            // Returning null instead of throwing leaves the cache empty so that
            // dispatchMandatoryOperationsInternal tries again on its next call.
            return null
        }

    }

    /**
     * Attempt to register for AdvancedSpeechOptimizationService events
     * @param advancedSpeechOptimizationEventsDelegateKT Listener for AdvancedSpeechOptimization events
     * @return Boolean
     * @throws ServiceSubscriptionFailed in case of service catch exceptions
     */
    private suspend fun subscribeInternal(advancedSpeechOptimizationEventsDelegateKT: IAdvancedSpeechOptimizationEventsDelegateKT?): Boolean {

        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "subscribe called",
            null
        )

        try {
            // Drop any previous subscription first
            if (advancedSpeechOptimizationEventsDelegate != null) {
                // The returned result is ignored; any previous tokens and delegate are dropped
                // before the new ones are set.
                unsubscribe()
            }

            // A null delegate ends with false, and any previous subscription has already been
            // removed by then.
            if (advancedSpeechOptimizationEventsDelegateKT != null) {
                // Stored before the observers are registered, so the handlers have a delegate to
                // call.
                advancedSpeechOptimizationEventsDelegate =
                    advancedSpeechOptimizationEventsDelegateKT
            } else {
                externalLogger?.log(
                    LogSeverityKT.Debug,
                    AdvancedSpeechOptimizationServiceKT::class.java.name,
                    "subscribe exited with false",
                    null
                )
                return false
            }

            // Registers one observer for the level and one for the range; each token is stored
            // under its key so unsubscribe can release it.
            advancedRemoteControlSdkService!!.softLoudNoise.also {
                subscriptionObserverTokens[ADVANCED_SPEECH_OPTIMIZATION_SOFT_LOUD_OBSERVER_TOKEN_KEY] =
                    it.value.register({ value -> handleSoftLoudLevelChangedInternal(value) })

                subscriptionObserverTokens[ADVANCED_SPEECH_OPTIMIZATION_SOFT_LOUD_RANGE_OBSERVER_TOKEN_KEY] =
                    it.range.register({ range -> handleSoftLoudRangeChangedInternal(range) })
            }

            externalLogger?.log(
                LogSeverityKT.Debug,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                "subscribe exited with true",
                null
            )

            return true
        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - subscribe failure",
                null
            )

            // Any error, including a missing native service, is reported as
            // ServiceSubscriptionFailed with the original message.
            throw ServiceSubscriptionFailed(
                serviceType,
                e.message
            )
        }
    }

    /**
     * Internal callback of SDK native service events
     * @param level new soft/loud noise level, mapped to a loud sound intensity and raised to the delegate
     * @return Unit
     */
    internal fun handleSoftLoudLevelChangedInternal(level: Double?) {
        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "handleSoftLoudLevelChangedInternal called ",
            null
        )

        try {
            // Left range first, right as fallback, as in setInternal and getInfoInternal.
            val rangeData =
                latestRangeInfo?.leftData ?: latestRangeInfo?.rightData

            if (rangeData != null) {
                if (rangeData.minLevel != null && rangeData.maxLevel != null) {
                    // A null level throws at the non-null assertion; the catch only logs it, so
                    // the delegate is not called.
                    val intensity =
                        AdvancedServiceExtensions.closestLoudSoundIntensityCase(
                            level!!,
                            rangeData.minLevel!!,
                            rangeData.maxLevel!!
                        )

                    // Created on first use when no getInfo has run yet.
                    if (latestInfo == null) {
                        latestInfo = AdvancedSpeechOptimizationInfoKT()
                    }

                    // Unlike getInfoInternal, both sides are filled whatever devices are paired,
                    // so a left-only info gains rightData here.
                    if (latestInfo?.leftData == null) {
                        latestInfo?.leftData = AdvancedSpeechOptimizationDataKT(
                            intensity
                        )
                    } else {
                        // Updates the cached object in place rather than replacing it, so an
                        // earlier getInfo result changes too.
                        latestInfo?.leftData?.loudSoundIntensity = intensity
                    }

                    if (latestInfo?.rightData == null) {
                        latestInfo?.rightData = AdvancedSpeechOptimizationDataKT(
                            intensity
                        )
                    } else {
                        latestInfo?.rightData?.loudSoundIntensity = intensity
                    }

                    // The delegate receives the shared cached instance, not a copy.
                    advancedSpeechOptimizationEventsDelegate?.onLevelChanged(latestInfo)
                } else {
                    // Without both bounds no intensity can be computed, and the change is dropped
                    // with a debug log.
                    externalLogger?.log(
                        LogSeverityKT.Debug,
                        AdvancedSpeechOptimizationServiceKT::class.java.name,
                        "No value",
                        null
                    )
                }
            } else {
                externalLogger?.log(
                    LogSeverityKT.Debug,
                    AdvancedSpeechOptimizationServiceKT::class.java.name,
                    "Range not found",
                    null
                )
            }
        } catch (e: Exception) {
            // Errors are logged and never reach the SDK observer that invoked this handler.
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - handleSoftLoudLevelChangedInternal failure",
                null
            )
        }
    }

    /**
     * Internal callback of SDK native service events
     * @param range new soft/loud noise range, cached for both sides
     * @return Unit
     */
    internal fun handleSoftLoudRangeChangedInternal(range: Range<Double>?) {
        externalLogger?.log(
            LogSeverityKT.Debug,
            AdvancedSpeechOptimizationServiceKT::class.java.name,
            "handleSoftLoudRangeChangedInternal called ",
            null
        )
        try {
            // Lets range events fill the cache even when dispatchMandatoryOperationsInternal has
            // not run.
            if (latestRangeInfo == null) {
                latestRangeInfo = AdvancedSpeechOptimizationRangeInternal()
            }

            // Both sides are overwritten with the same bounds, whatever devices are paired; a null
            // range stores null min and max.
            latestRangeInfo?.leftData =
                AdvancedSpeechOptimizationRangeData(
                    range?.min,
                    range?.max
                )

            // The delegate is not told about range changes; the new bounds affect only later level
            // mappings and set calls.
            latestRangeInfo?.rightData =
                AdvancedSpeechOptimizationRangeData(
                    range?.min,
                    range?.max
                )

        } catch (e: Exception) {
            externalLogger?.log(
                LogSeverityKT.Error,
                AdvancedSpeechOptimizationServiceKT::class.java.name,
                e.message ?: "Exception - handleSoftLoudRangeChangedInternal failure",
                null
            )
        }
    }
}
