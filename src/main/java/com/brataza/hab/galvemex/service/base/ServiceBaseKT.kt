/*
 * Provides the shared base for SDK services: subclasses supply the activation calls and the
 * serviceType and nativeServiceUsed pair, and the base wraps the outcomes of execute and
 * isSupported in SuspendableResultKT. execute checks activation, activates when needed, resolves
 * the hearing system's paired devices, runs the mandatory operations and then the caller's action.
 * isSupported gets an availability future from FeatureAvailabilityProvider and waits on it with a
 * 5000 ms limit. It activates the service first unless the native service is Monitoring,
 * Configuration or AdvancedRemoteControl. The companion's two evaluators reduce per-side feature
 * states to one Boolean while taking CROS setups into account.
 */
package com.brataza.hab.galvemex.service.base

import com.brataza.hab.galvemex.internals.extensions.matchPairedDevices
import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.generic.UnactiveServiceException
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions.Companion.matchPairedDevices
import com.brataza.hab.galvemex.internals.extensions.withOptionalResultTimeout
import com.brataza.hab.galvemex.internals.provider.FeatureAvailabilityProvider
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.core.IServiceKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.common.DeviceFeatureState
import com.galvemex.mobilesdk.services.common.FeatureState
import com.galvemex.mobilesdk.services.common.PairedDevice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

abstract class ServiceBaseKT : IServiceKT {

    companion object {
        /**
         * Upper bound in milliseconds passed to withOptionalResultTimeout for each wait on the
         * availability future in isSupported.
         */
        private const val AVAILABILITY_TIMEOUT_MS = 5000L

        /**
         * Returns false as soon as one side that can be evaluated is not SUPPORTED, and true
         * otherwise, including when neither side can be evaluated, as with an empty device set.
         * Example: the left device is CROS_RX and the right is another CROS identification, so
         * crosActive is true and only the left side is evaluated; a SUPPORTED left entry then
         * yields true whatever the right state is.
         */
        fun evaluateDeviceFeatureSupported(
            devices     : Set<PairedDevice>,
            deviceFeatureStates : Map<PairedDevice, DeviceFeatureState>
        ): Boolean {

            // Any device whose CROS identification differs from NO_CROS puts both sides into CROS
            // mode, where only a CROS_RX device is evaluated.
            val crosActive = devices.any { it.crosIdentification.value != CrosIdentification.NO_CROS }

            // Only the first device found per side is considered; a second device on the same side
            // is ignored.
            val leftDevice = devices.firstOrNull { it.side == Side.LEFT }
            val leftDeviceCanBeEvaluated = leftDevice != null && (!crosActive || leftDevice.crosIdentification?.value == CrosIdentification.CROS_RX)

            val rightDevice = devices.firstOrNull { it.side == Side.RIGHT }
            val rightDeviceCanBeEvaluated = rightDevice != null && (!crosActive || rightDevice.crosIdentification?.value == CrosIdentification.CROS_RX)

            // The state is looked up by side, not by device identity: the first map entry whose
            // key has the same side decides, and a missing entry counts as not supported.
            val leftCanBeEvaluatedAndIsSupported = leftDeviceCanBeEvaluated && deviceFeatureStates.entries.find { it.key.side == Side.LEFT }?.value == DeviceFeatureState.SUPPORTED
            val rightCanBeEvaluatedAndIsSupported = rightDeviceCanBeEvaluated && deviceFeatureStates.entries.find { it.key.side == Side.RIGHT }?.value == DeviceFeatureState.SUPPORTED

            // Equivalent to requiring that every evaluable side is supported.
            val isSupported: Boolean =
                if ((leftDeviceCanBeEvaluated && !leftCanBeEvaluatedAndIsSupported) || (rightDeviceCanBeEvaluated && !rightCanBeEvaluatedAndIsSupported)) {
                    false
                } else {
                    true
                }

            // javaClass here is the companion object's class, so this log tag differs from the
            // ServiceBaseKT::class.java.name tag used by the instance methods.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, javaClass.name, "isSupported exiting with $isSupported", null)

            return isSupported
        }

        /**
         * Applies the same side and CROS rules as evaluateDeviceFeatureSupported, but to
         * FeatureState values, where only AVAILABLE counts as supported.
         */
        fun evaluateFeatureSupported(
            devices: Set<PairedDevice>,
            featureStates: Map<PairedDevice, FeatureState>
        ): Boolean {

            val crosActive = devices.any { it.crosIdentification.value != CrosIdentification.NO_CROS }

            val leftDevice = devices.firstOrNull { it.side == Side.LEFT }
            val leftDeviceCanBeEvaluated = leftDevice != null && (!crosActive || leftDevice.crosIdentification?.value == CrosIdentification.CROS_RX)

            val rightDevice = devices.firstOrNull { it.side == Side.RIGHT }
            val rightDeviceCanBeEvaluated = rightDevice != null && (!crosActive || rightDevice.crosIdentification?.value == CrosIdentification.CROS_RX)

            val leftCanBeEvaluatedAndIsSupported = leftDeviceCanBeEvaluated && featureStates.entries.find { it.key.side == Side.LEFT }?.value == FeatureState.AVAILABLE
            val rightCanBeEvaluatedAndIsSupported = rightDeviceCanBeEvaluated && featureStates.entries.find { it.key.side == Side.RIGHT }?.value == FeatureState.AVAILABLE

            val isSupported: Boolean = when {
                (leftDeviceCanBeEvaluated && !leftCanBeEvaluatedAndIsSupported) || (rightDeviceCanBeEvaluated && !rightCanBeEvaluatedAndIsSupported) -> false
                else -> true
            }

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, javaClass.name, "isSupported exiting with $isSupported", null)

            return isSupported
        }
    }

    /**
     * Subclasses must override this; the default throws NotImplementedError, which is an Error
     * rather than an Exception and so is not caught by the catch blocks below.
     */
    open suspend fun isActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        throw NotImplementedError("Must be overridden in subclasses")
    }

    /**
     * Hook run by execute after the paired devices are resolved and before the action; overrides
     * receive the same device set the action will get.
     */
    protected open suspend fun dispatchMandatoryOperationsInternal(pairedDevices: Set<PairedDevice>) {
        // No mandatory operations by default
    }

    /**
     * Called by execute and handleActivation when the service is not active; a Success(false) from
     * it is treated the same as a failure.
     */
    open suspend fun activate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        throw NotImplementedError("Must be overridden in subclasses")
    }

    open suspend fun deactivate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        throw NotImplementedError("Must be overridden in subclasses")
    }

    /**
     * Runs action only once the service is active, activating it on demand. A Failure from
     * isActivated is passed through with its own exception, while a failed or false activation
     * both become UnactiveServiceException.
     */
    protected suspend fun <T> execute(
        hearingSystemKT: HearingSystemKT,
        action: suspend (Set<PairedDevice>) -> T
    ): SuspendableResultKT<T> {
        return try {
            val isActivated = isActivated(hearingSystemKT)

            when (isActivated) {
                is SuspendableResultKT.Failure -> SuspendableResultKT.Failure(isActivated.exception)
                is SuspendableResultKT.Success -> {
                    if (isActivated.data) {
                        // The devices are resolved only after activation is confirmed, and the
                        // mandatory operations always run on the same set before the action.
                        val selectedPairedDevices = hearingSystemKT.matchPairedDevices()
                        dispatchMandatoryOperationsInternal(selectedPairedDevices)
                        SuspendableResultKT.Success(action(selectedPairedDevices))
                    } else {
                        val activate = activate(hearingSystemKT)
                        when (activate) {
                            is SuspendableResultKT.Failure -> SuspendableResultKT.Failure(UnactiveServiceException("Service was not activated and activation failed"))
                            is SuspendableResultKT.Success -> {
                                if (activate.data) {
                                    val selectedPairedDevices = hearingSystemKT.matchPairedDevices()
                                    dispatchMandatoryOperationsInternal(selectedPairedDevices)
                                    SuspendableResultKT.Success(action(selectedPairedDevices))
                                } else {
                                    SuspendableResultKT.Failure(UnactiveServiceException("Service was not activated and activation failed"))
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions from activation, the mandatory operations or the action all end up here
            // as a Failure, unless the caller was cancelled.
            currentCoroutineContext().ensureActive()
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Services not backed by Monitoring, Configuration or AdvancedRemoteControl
     * are activated before waiting for the availability result.
     */
    open suspend fun isSupported(
        hearingSystemKT: HearingSystemKT
    ): SuspendableResultKT<Boolean> {
        // Queried before the try block, so an exception thrown here reaches the caller instead of
        // becoming a Failure; the result is reused by handleActivation below.
        val isActivated = isActivated(hearingSystemKT)
        return try {
            val selectedPairedDevices = hearingSystemKT.matchPairedDevices()
            // The future is obtained before the branch, so in the activating branch it is already
            // pending while activation runs.
            val availabilityFuture: CompletableDeferred<Boolean?> =
                FeatureAvailabilityProvider.instance.isSupported(this, selectedPairedDevices)

            when (this.nativeServiceUsed) {
                SdkServiceType.Monitoring,
                SdkServiceType.Configuration,
                SdkServiceType.AdvancedRemoteControl -> {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Debug,
                        ServiceBaseKT::class.java.name,
                        "Service $serviceType won't need the activation of $nativeServiceUsed native service for availability check. Returning the future result",
                        null
                    )

                    // A null result is reported as a Failure in this branch, unlike the activating
                    // branch below, which treats null as supported.
                    val result: Boolean? = withOptionalResultTimeout(AVAILABILITY_TIMEOUT_MS) {
                        it.complete(availabilityFuture.await())
                    }

                    return if (result != null) {
                        SuspendableResultKT.Success(result)
                    } else {
                        SuspendableResultKT.Failure(
                            Exception("Feature availability future returned null")
                        )
                    }
                }

                else -> {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Debug,
                        ServiceBaseKT::class.java.name,
                        "Service $serviceType needs the activation of BASIC REMOTE CONTROL native service for availability check. Activating it before getting the future result",
                        null
                    )

                    // Reuses the earlier isActivated result, so activate runs only when that
                    // result was not Success(true).
                    val activationResult = handleActivation(isActivated, hearingSystemKT)
                    return when (activationResult) {
                        is SuspendableResultKT.Failure -> SuspendableResultKT.Failure(activationResult.exception)
                        is SuspendableResultKT.Success -> {
                            val result: Boolean? = withOptionalResultTimeout(AVAILABILITY_TIMEOUT_MS) {
                                it.complete(availabilityFuture.await())
                            }
                            // Null counts as supported here.
                            val isSupported = result ?: true

                            // The availability wait above still happens when activation reported
                            // false; that case returns UnactiveServiceException and discards the
                            // availability value.
                            if (activationResult.data) {
                                SuspendableResultKT.Success(isSupported)
                            } else {
                                SuspendableResultKT.Failure(
                                    UnactiveServiceException("Service was not activated and activation failed")
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ensureActive rethrows CancellationException when the calling coroutine was
            // cancelled, so cancellation is not turned into a Failure.
            currentCoroutineContext().ensureActive()
            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Returns isActivated unchanged when it is Success(true); for a Failure or Success(false) it
     * calls activate and returns that result instead. Both branches of the when reach the same
     * check.
     */
    private suspend fun handleActivation(
        isActivated: SuspendableResultKT<Boolean>,
        selectedHearingSystem: HearingSystemKT
    ): SuspendableResultKT<Boolean> {
        return when (isActivated) {
            is SuspendableResultKT.Failure, is SuspendableResultKT.Success -> {
                if (isActivated !is SuspendableResultKT.Success || !isActivated.data) activate(
                    selectedHearingSystem
                ) else isActivated
            }
        }
    }

    /**
     * Calls deactivate and only logs the outcome: a Failure or a Success(false) produces a
     * warning, and nothing is returned to the caller.
     */
    private suspend fun handleDeactivation(
        selectedHearingSystem: HearingSystemKT
    ) {
        val result = deactivate(selectedHearingSystem)
        when {
            result is SuspendableResultKT.Failure -> GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Warning,
                ServiceBaseKT::class.java.name,
                "Deactivation failed at the end of execute IsSupported",
                null
            )
            result is SuspendableResultKT.Success && !result.data -> GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Warning,
                ServiceBaseKT::class.java.name,
                "Deactivation was unsuccessful at the end of executeIsSupported",
                null
            )
        }
    }

    /**
     * Deactivates only when isActivated was Success(true); the result of deactivate is discarded.
     */
    private suspend fun deactivateIfNeeded(
        isActivated: SuspendableResultKT<Boolean>,
        selectedHearingSystem: HearingSystemKT
    ) {
        if (isActivated is SuspendableResultKT.Success && isActivated.data) {
            deactivate(selectedHearingSystem)
        }
    }

    /**
     * Used in this class only inside log messages.
     */
    abstract val serviceType: ServiceTypeKT

    /**
     * Selects the isSupported branch: Monitoring, Configuration and AdvancedRemoteControl skip
     * activation, and any other type activates first.
     */
    abstract val nativeServiceUsed: SdkServiceType
}
