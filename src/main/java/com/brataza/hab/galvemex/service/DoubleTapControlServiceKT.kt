/*
 * Exposes double-tap control of a pair of hearing devices: reading each side's tap function and
 * tap sensitivity, changing either one per side or on both sides, and pushing state changes to a
 * delegate. Activation goes through the shared SdkServiceActivator, which starts, reports and
 * stops the Configuration SDK service that every operation reads from. Public calls run through
 * the base class's execute, which hands the matching paired devices to a private worker. Write
 * operations start an SDK update with a callback object that completes a CompletableDeferred, and
 * the caller awaits it. Subscribing registers three observers whose tokens are kept until
 * unsubscribe removes them, and each change rebuilds a cached info object for the delegate.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.extensions.toDoubleTapAction
import com.brataza.hab.galvemex.extensions.toDoubleTapControlFunctionKT
import com.brataza.hab.galvemex.extensions.toDoubleTapControlState
import com.brataza.hab.galvemex.extensions.toTapSensitivity
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IDoubleTapControlEventsDelegateKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlDataKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlFunctionKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlInfoKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlStateKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.DeviceFeatureState
import com.galvemex.mobilesdk.services.common.FeatureState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.configuration.ConfigurationService
import com.galvemex.mobilesdk.services.configuration.DoubleTapAction
import com.galvemex.mobilesdk.services.configuration.TapSensitivityDeviceFeature
import com.galvemex.mobilesdk.services.configuration.doubletapcontrol.DoubleTapActionFeature
import kotlinx.coroutines.CompletableDeferred

/**
 * The service type reported is DoubleTapControl, while the native SDK service it activates,
 * queries and stops is Configuration.
 */
class DoubleTapControlServiceKT : ServiceBaseKT() {
    override val serviceType: ServiceTypeKT get() = ServiceTypeKT.DoubleTapControl
    override val nativeServiceUsed: SdkServiceType get() = SdkServiceType.Configuration


    /**
     * Set only while a subscription is active, and cleared by unsubscribe. subscribeInternal uses
     * it being non-null to decide whether old observers must be removed first.
     */
    private var tapControlEventsDelegate: IDoubleTapControlEventsDelegateKT? = null
    /**
     * The custom getter asks the activator for the Configuration service on every read, so each
     * access reflects whatever service the activator currently holds, and null when none is
     * running.
     */
    private var configurationSdkService: ConfigurationService? = null
        get() = SdkServiceActivator.instance.select(SdkServiceType.Configuration) as ConfigurationService?

    private val subscriptionObserverTokens = mutableMapOf<String, ObserverToken?>()
    /**
     * Created on the first change notification and then updated in place, so the delegate receives
     * the same instance on every notification.
     */
    private var latestInfo: DoubleTapControlInfoKT? = null

    /**
     * Failures are caught and returned as a Failure result instead of being thrown, the same
     * pattern activate, deactivate and unsubscribe follow.
     */
    override suspend fun isActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "isActivated called",
            null
        )
        return try {
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            val serviceActivated = SdkServiceActivator.instance.isActivated(
                SdkServiceType.Configuration,
                pairedDevices
            )
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                this::class.java.name,
                "isActivated exited with $serviceActivated",
                null
            )
            // Both conditions must hold: the activator reports the service as activated for these
            // devices, and select returns a non-null Configuration service.
            SuspendableResultKT.Success(serviceActivated && configurationSdkService != null)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - isActivated failure",
                null
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Starts the Configuration service for the devices matched from the hearing system. The
     * Success value says whether a service instance came back.
     */
    override suspend fun activate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "activate called",
            null
        )
        return try {
            val pairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            // start returns the service instance, or null if it could not be started; that null
            // check decides the Success value below.
            configurationSdkService = SdkServiceActivator.instance.start(
                SdkServiceType.Configuration,
                pairedDevices
            ) as ConfigurationService?
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                this::class.java.name,
                "service activated:  ${configurationSdkService != null}",
                null
            )
            SuspendableResultKT.Success(configurationSdkService != null)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - activate failure",
                null
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Stops the Configuration service as a whole, not per hearing system, so the argument is used
     * only by the signature.
     */
    override suspend fun deactivate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "deactivate called",
            null
        )
        return try {
            val serviceDeactivated = SdkServiceActivator.instance.stop(SdkServiceType.Configuration)
            // The stored reference is dropped only when stop reports success. A false result
            // leaves it untouched and is still returned as Success(false).
            if (serviceDeactivated) {
                configurationSdkService = null
            }
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                this::class.java.name,
                "service deactivation successfully completed:  $serviceDeactivated",
                null
            )
            SuspendableResultKT.Success(serviceDeactivated)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - deactivate failure",
                null
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * execute supplies the paired device set to the lambda, which getInfoInternal turns into a
     * per-side snapshot.
     */
    suspend fun getInfo(hearingSystemKT: HearingSystemKT): SuspendableResultKT<DoubleTapControlInfoKT> =
        execute(hearingSystemKT) { getInfoInternal(it) }

    /**
     * A null side applies the function to the left device first and then the right one. A non-null
     * side updates only that device.
     */
    suspend fun setTapFunction(
        hearingSystemKT: HearingSystemKT,
        tapControlFunctionKT: DoubleTapControlFunctionKT,
        side: DeviceSideKt?
    ): SuspendableResultKT<Boolean> =
        execute(hearingSystemKT) { setTapFunctionInternal(it, tapControlFunctionKT, side) }

    /**
     * Side handling matches setTapFunction; sensitivity availability is checked per side before
     * any update is sent.
     */
    suspend fun setSensitivity(
        hearingSystemKT: HearingSystemKT,
        tapControlStateKT: DoubleTapControlStateKT,
        side: DeviceSideKt?
    ): SuspendableResultKT<Boolean> =
        execute(hearingSystemKT) { setSensitivityInternal(it, tapControlStateKT, side) }

    /**
     * A null delegate removes any existing subscription and then yields false, since
     * subscribeInternal registers nothing in that case.
     */
    suspend fun subscribe(
        hearingSystemKT: HearingSystemKT,
        delegate: IDoubleTapControlEventsDelegateKT?
    ): SuspendableResultKT<Boolean> = execute(hearingSystemKT) { subscribeInternal(delegate) }

    /**
     * Does not go through execute, so it needs no hearing system and works even when no
     * subscription exists: an empty token map still gives Success(true).
     */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean?> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "unsubscribe called",
            null
        )
        return try {
            // Null tokens are skipped. The map is cleared afterwards so a later subscribe starts
            // with no stale keys.
            subscriptionObserverTokens.values.forEach { it?.unregisterSafely() }
            subscriptionObserverTokens.clear()
            tapControlEventsDelegate = null
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                this::class.java.name,
                "unsubscribe exited with true",
                null
            )
            SuspendableResultKT.Success(true)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - unsubscribe failure",
                null
            )
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Returns the awaited result of the last device updated. A failed deferred makes await throw,
     * which propagates into execute.
     */
    private suspend fun setTapFunctionInternal(
        pairedDevices: Set<PairedDevice>,
        tapControlFunction: DoubleTapControlFunctionKT,
        side: DeviceSideKt?
    ): Boolean {
        // A specific side needs one update only, and its result is returned directly.
        if (side != null) {
            return setTapFunctionIndividualInternal(pairedDevices, tapControlFunction, side).await()
        }

        // The left result is discarded, but if the left update fails exceptionally, await throws
        // here and the right update is never sent.
        setTapFunctionIndividualInternal(pairedDevices, tapControlFunction, DeviceSideKt.Left)
            .await()
        return setTapFunctionIndividualInternal(
            pairedDevices,
            tapControlFunction,
            DeviceSideKt.Right
        ).await()
    }

    /**
     * Returns immediately with a deferred. The callback object receives the deferred and this
     * service, and the deferred stays open until the SDK answers through that callback.
     */
    private fun setTapFunctionIndividualInternal(
        pairedDevices: Set<PairedDevice>,
        tapControlFunction: DoubleTapControlFunctionKT,
        side: DeviceSideKt
    ): CompletableDeferred<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "setTapFunctionIndividual called",
            null
        )

        // Every exit path either completes this deferred at once or hands it to a callback, so the
        // awaiting caller gets either an answer or an exception.
        val deferredResult = CompletableDeferred<Boolean>()

        try {
            // If no service is running, the non-null assertion throws, and the catch below turns
            // that into a ServiceExecutionFailed on the deferred.
            val doubleTapActionFeature = this.configurationSdkService!!.doubleTapActionFeature
            // Takes the first paired device reporting each side. If several report the same side,
            // the rest are ignored.
            val leftDevice = pairedDevices.firstOrNull { it.side === Side.LEFT }
            val rightDevice = pairedDevices.firstOrNull { it.side === Side.RIGHT }

            // Every value other than Left goes to the right device.
            if (side == DeviceSideKt.Left) {
                if (leftDevice != null) {
                    doubleTapActionFeature.update(
                        leftDevice,
                        tapControlFunction.toDoubleTapAction(),
                        SetTapFunctionLeftCallback(deferredResult, this)
                    )
                    return deferredResult
                } else {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Error,
                        this::class.java.name,
                        "No specified side available.",
                        null
                    )
                    // Completing exceptionally instead of throwing lets await in
                    // setTapFunctionInternal rethrow the InvalidStateException to the caller.
                    deferredResult.completeExceptionally(
                        InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "No specified side available."
                        )
                    )
                    return deferredResult
                }
            } else {
                if (rightDevice != null) {
                    doubleTapActionFeature.update(
                        rightDevice,
                        tapControlFunction.toDoubleTapAction(),
                        SetTapFunctionRightCallback(deferredResult, this)
                    )
                    return deferredResult
                } else {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Error,
                        this::class.java.name,
                        "No specified side available.",
                        null
                    )
                    deferredResult.completeExceptionally(
                        InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "No specified side available."
                        )
                    )
                    return deferredResult
                }
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - setTapFunctionIndividual failure",
                null
            )
            // Exceptions raised while starting the update, such as a missing service, reach the
            // caller as ServiceExecutionFailed through this deferred.
            deferredResult.completeExceptionally(
                ServiceExecutionFailed(
                    serviceType,
                    ex.message
                )
            )
        }

        return deferredResult
    }

    /**
     * Expression body: the result is the single side's answer, or the right side's answer when
     * both are set. A left failure throws before the right update is attempted.
     */
    private suspend fun setSensitivityInternal(
        pairedDevices: Set<PairedDevice>,
        tapControlState: DoubleTapControlStateKT,
        side: DeviceSideKt?
    ) =
        if (side != null) setSensitivityIndividualInternal(pairedDevices, tapControlState, side).await()
        else {
            // The left result is ignored; only an exception from it stops the sequence.
            setSensitivityIndividualInternal(pairedDevices, tapControlState, DeviceSideKt.Left).await()
            setSensitivityIndividualInternal(pairedDevices, tapControlState, DeviceSideKt.Right).await()
        }


    /**
     * Reads the current feature-state snapshot for one side and gives a yes or no answer without
     * waiting. Example: a right device whose state is NOT_SUPPORTED makes a Right request return
     * false.
     */
    private fun getTapSensitivityAvailabilitySnapshot(deviceSide: DeviceSideKt): Boolean {
        val galvemexSide =
            if (deviceSide == DeviceSideKt.Left) Side.LEFT else Side.RIGHT
        // Matches the side through each entry's key. A missing entry leaves the value null, which
        // the when below treats as unavailable.
        val tapSensitivityFeature =
            this.configurationSdkService!!.tapSensitivity.featureStates.value.entries.firstOrNull { it.key?.side === galvemexSide }

        // Only a missing state and NOT_SUPPORTED block the update. Every other DeviceFeatureState
        // counts as usable.
        when (tapSensitivityFeature?.value) {
            null -> {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Error,
                    this::class.java.name,
                    "Specified side for sensitivity not available.",
                    null
                )
                return false
            }

            DeviceFeatureState.NOT_SUPPORTED -> {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Error,
                    this::class.java.name,
                    "Tap sensitivity for specified side not supported.",
                    null
                )
                return false
            }

            else -> {
                // Any state other than the two handled above allows the update to be sent.
                return true
            }
        }
    }

    /**
     * Unlike the tap-function path, an unavailable side completes the deferred with false instead
     * of an exception, so the caller gets Success(false) and not a failure.
     */
    private fun setSensitivityIndividualInternal(
        pairedDevices: Set<PairedDevice>,
        tapControlState: DoubleTapControlStateKT,
        side: DeviceSideKt?
    ): CompletableDeferred<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "setSensitivityIndividual called",
            null
        )
        val deferredResult = CompletableDeferred<Boolean>()

        // A null side passes the check only when both sides are usable. For example, left
        // available and right NOT_SUPPORTED gives false, and no update is sent.
        if (side == null) {
            if (!getTapSensitivityAvailabilitySnapshot(DeviceSideKt.Left) || !getTapSensitivityAvailabilitySnapshot(
                    DeviceSideKt.Right
                )
            ) {
                deferredResult.complete(false)
                return deferredResult
            }
        } else if (side == DeviceSideKt.Left) {
            if (!getTapSensitivityAvailabilitySnapshot(DeviceSideKt.Left)) {
                deferredResult.complete(false)
                return deferredResult
            }
        } else if (side == DeviceSideKt.Right) {
            if (!getTapSensitivityAvailabilitySnapshot(DeviceSideKt.Right)) {
                deferredResult.complete(false)
                return deferredResult
            }
        }

        // The availability checks above run before this try, so a missing service fails there with
        // an uncaught exception and not inside this catch.
        try {
            val tapSensitivityDeviceFeature = this.configurationSdkService!!.tapSensitivity
            val leftDevice = pairedDevices.firstOrNull { it.side === Side.LEFT }
            val rightDevice = pairedDevices.firstOrNull { it.side === Side.RIGHT }

            // As in the tap-function path, every side value other than Left, null included,
            // updates only the right device.
            if (side == DeviceSideKt.Left) {
                if (leftDevice != null) {
                    tapSensitivityDeviceFeature.update(
                        leftDevice,
                        tapControlState.toTapSensitivity(),
                        SetSensitivityLeftCallback(deferredResult, this)
                    )
                    return deferredResult
                } else {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Error,
                        this::class.java.name,
                        "No specified side available.",
                        null
                    )
                    deferredResult.completeExceptionally(
                        InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "No specified side available."
                        )
                    )
                    return deferredResult
                }
            } else {
                // A missing right device completes the deferred exceptionally with
                // InvalidStateException, the same as a missing left device.
                if (rightDevice != null) {
                    tapSensitivityDeviceFeature.update(
                        rightDevice,
                        tapControlState.toTapSensitivity(),
                        SetSensitivityRightCallback(deferredResult, this)
                    )
                    return deferredResult
                } else {
                    deferredResult.completeExceptionally(
                        InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "No specified side available."
                        )
                    )
                    return deferredResult
                }
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - setSensitivityIndividual failure",
                null
            )
            deferredResult.completeExceptionally(
                ServiceExecutionFailed(
                    serviceType,
                    ex.message
                )
            )
        }

        return deferredResult
    }

    /**
     * Runs synchronously on the features' current state values; there is no update to wait for.
     */
    private fun getInfoInternal(pairedDevices: Set<PairedDevice>): DoubleTapControlInfoKT {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "getInfo called",
            null
        )
        try {
            // A side is read only if some paired device reports it; otherwise its entry in the
            // result is null.
            val isLeftDeviceConnected = pairedDevices.any { it.side === Side.LEFT }
            val isRightDeviceConnected = pairedDevices.any { it.side === Side.RIGHT }
            val tapSensitivityDeviceFeature = this.configurationSdkService!!.tapSensitivity
            val doubleTapActionFeature = this.configurationSdkService!!.doubleTapActionFeature

            // Both sides are read from the same two feature objects, so every side's data comes
            // from one pair of snapshots.
            val leftData = if (isLeftDeviceConnected) readTapControlData(
                Side.LEFT,
                tapSensitivityDeviceFeature,
                doubleTapActionFeature
            ) else null
            val rightData = if (isRightDeviceConnected) readTapControlData(
                Side.RIGHT,
                tapSensitivityDeviceFeature,
                doubleTapActionFeature
            ) else null

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                this::class.java.name,
                "getInfo exited with TapControlInfoKT",
                null
            )
            return DoubleTapControlInfoKT(leftData, rightData)
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - getInfo failure",
                null
            )
            // Any failure, including a ServiceExecutionFailed already thrown by
            // readTapControlData, is rewrapped with its message as a new ServiceExecutionFailed.
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * Builds one side's data from three snapshot maps keyed by device, picking the first entry
     * whose key reports the requested side.
     */
    private fun readTapControlData(
        side: Side,
        tapSensitivityFeature: TapSensitivityDeviceFeature,
        doubleTapFeature: DoubleTapActionFeature
    ): DoubleTapControlDataKT {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "readTapControlData called",
            null
        )
        try {
            // Null when the sensitivity map has no entry for this side.
            val sensitivity =
                tapSensitivityFeature.states.value.entries.firstOrNull { it.key?.side === side }
                    ?.value?.toDoubleTapControlState()
            // True only when this side's feature state is exactly AVAILABLE; a missing entry or
            // any other state gives false.
            val availability =
                doubleTapFeature.featureState.value.entries.firstOrNull { it.key?.side === side }?.value == FeatureState.AVAILABLE
            val doubleTapAction =
                doubleTapFeature.states.value.entries.firstOrNull { it.key?.side === side }?.value
            // Example: VOICEASSISTANT or STREAMPAUSERESUME gives true. Any other action, or no
            // action read for this side, gives false, while the function field below still carries
            // whatever action was read.
            val isActive =
                doubleTapAction == DoubleTapAction.VOICEASSISTANT || doubleTapAction == DoubleTapAction.STREAMPAUSERESUME
            // This list is fixed and does not depend on what the device reports.
            val supportedFunctions = listOf(
                DoubleTapControlFunctionKT.VOICEASSISTANT,
                DoubleTapControlFunctionKT.STREAMPAUSERESUME,
                DoubleTapControlFunctionKT.NONE
            )

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                this::class.java.name,
                "readTapControlData exited with TapControlDataKT",
                null
            )
            return DoubleTapControlDataKT(
                availability,
                isActive,
                doubleTapAction?.toDoubleTapControlFunctionKT(),
                supportedFunctions,
                sensitivity
            )
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - readTapControlData failure",
                null
            )
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * Repeated subscribe calls replace the old subscription and do not stack observers, because
     * the old ones are removed first.
     */
    private suspend fun subscribeInternal(delegate: IDoubleTapControlEventsDelegateKT?): Boolean {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "subscribe called",
            null
        )
        try {
            // Removing the previous tokens first keeps the three map keys from being overwritten
            // while their old observers are still registered.
            if (tapControlEventsDelegate != null) {
                unsubscribe()
            }

            // A null delegate leaves nothing registered, because any earlier subscription has
            // already been removed above.
            if (delegate != null) {
                tapControlEventsDelegate = delegate
                val tapSensitivityDeviceFeature = this.configurationSdkService!!.tapSensitivity
                val doubleTapActionFeature = this.configurationSdkService!!.doubleTapActionFeature
                // Each callback receives this service and both feature objects. The returned
                // tokens are stored under the companion keys so unsubscribe can unregister all
                // three.
                subscriptionObserverTokens[TAP_CONTROL_OBSERVER_TOKEN_KEY] =
                    tapSensitivityDeviceFeature.states.register(TapSensitivityChangedCallback(this, tapSensitivityDeviceFeature, doubleTapActionFeature))
                subscriptionObserverTokens[DOUBLE_TAP_CONTROL_OBSERVER_TOKEN_KEY] =
                    doubleTapActionFeature.states.register(DoubleTapActionChangedCallback(this, tapSensitivityDeviceFeature, doubleTapActionFeature))
                subscriptionObserverTokens[DOUBLE_TAP_CONTROL_FEATURE_OBSERVER_TOKEN_KEY] =
                    doubleTapActionFeature.featureState.register(DoubleTapFeatureStateChangedCallback(this, tapSensitivityDeviceFeature, doubleTapActionFeature))
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    this::class.java.name,
                    "subscribe exited with true",
                    null
                )
                return true
            } else {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    this::class.java.name,
                    "subscribe exited with false",
                    null
                )
                // A null delegate is reported as false, not as an error.
                return false
            }
        } catch (ex: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - subscribe failure",
                null
            )
            // Failures during registration reach execute as ServiceSubscriptionFailed rather than
            // the original exception.
            throw ServiceSubscriptionFailed(serviceType, ex.message)
        }
    }

    /**
     * Internal, so the callback classes registered in subscribeInternal can reach it with the
     * feature objects they were given.
     */
    internal fun handleTapControlDataChangedInternal(
        tapSensitivityFeature: TapSensitivityDeviceFeature,
        doubleTapFeature: DoubleTapActionFeature
    ) {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "handleTapControlDataChanged called ",
            null
        )
        try {
            // Lazily creates the cache once, and later calls overwrite its two side fields.
            if (latestInfo == null) {
                latestInfo = DoubleTapControlInfoKT()
            }
            // Both sides are always read here, even if a device is absent, unlike getInfoInternal,
            // which skips sides with no paired device.
            latestInfo?.leftData =
                readTapControlData(Side.LEFT, tapSensitivityFeature, doubleTapFeature)
            latestInfo?.rightData =
                readTapControlData(Side.RIGHT, tapSensitivityFeature, doubleTapFeature)
            // No call is made when there is no delegate, but the cache is still refreshed.
            tapControlEventsDelegate?.onStateChanged(latestInfo)
        } catch (ex: Exception) {
            // Errors are only logged. The delegate is not notified, and the exception does not
            // reach the SDK callback that triggered the change.
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                this::class.java.name,
                ex.message ?: "Exception - handleTapControlDataChanged failure",
                null
            )
        }
    }

    /**
     * Keys into subscriptionObserverTokens, one for each observer registered in subscribeInternal.
     */
    companion object {
        private const val TAP_CONTROL_OBSERVER_TOKEN_KEY = "tapControlObserverTokenKey"
        private const val DOUBLE_TAP_CONTROL_OBSERVER_TOKEN_KEY = "doubleTapControlObserverTokenKey"
        private const val DOUBLE_TAP_CONTROL_FEATURE_OBSERVER_TOKEN_KEY =
            "doubleTapControlFeatureObserverTokenKey"
    }
}
