/*
 * Exposes the Configuration SDK service's accept-end-call-or-accept-stream feature as a
 * call-control service that can be activated, switched on or off, read per side, and observed.
 * Activation starts the Configuration service through SdkServiceActivator for the paired devices
 * matched from a hearing system. Later operations reach the SDK through
 * currentConfigurationSdkService, which asks the activator each time instead of using the stored
 * field. getInfo, set and subscribe run through the base class execute, while the internal methods
 * turn SDK callbacks into CompletableDeferred results. latestInfo is shared state: getInfoInternal
 * replaces it, and observer callbacks update its two sides in place before handing it to the
 * delegate.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT.Companion.externalLogger
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.extensions.toCallControlState
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.ICallControlEventsDelegateKT
import com.brataza.hab.galvemex.service.models.CallControlDataKT
import com.brataza.hab.galvemex.service.models.CallControlInfoKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.DeviceFeatureState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.configuration.AcceptEndCallOrAcceptStreamDeviceFeature
import com.galvemex.mobilesdk.services.configuration.AcceptEndCallOrAcceptStreamState
import com.galvemex.mobilesdk.services.configuration.ConfigurationService

import kotlinx.coroutines.CompletableDeferred

internal class CallControlServiceKT : ServiceBaseKT() {
    private var configurationSdkService: ConfigurationService? = null
    private var callControlEventsDelegate: ICallControlEventsDelegateKT? = null
    /**
     * Keyed by the companion constants, so registering under the same key again overwrites the
     * stored token. unsubscribe unregisters every stored value and then empties the map.
     */
    private val subscriptionObserverTokens = mutableMapOf<String, ObserverToken?>()
    /**
     * Last snapshot of both sides. getInfoInternal replaces it with a new object, while
     * handleCallControlDataChangedInternal overwrites its left and right data in place.
     */
    internal var latestInfo: CallControlInfoKT? = null

    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.CallControl
    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.Configuration

    /**
     * Selects from the activator on every read, so it reflects what the activator holds now. It is
     * independent of configurationSdkService, which activate and deactivate maintain.
     */
    private val currentConfigurationSdkService: ConfigurationService?
        get() = (SdkServiceActivator.instance.select(SdkServiceType.Configuration) as ConfigurationService?)

    /**
     * True only when the activator reports Configuration active for the matched paired devices and
     * also yields a service instance. Any exception is returned as Failure instead of being
     * thrown.
     */
    override suspend fun isActivated(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        return try{
            val currentPairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            val isActivated = SdkServiceActivator.instance.isActivated(SdkServiceType.Configuration, currentPairedDevices) &&
                    currentConfigurationSdkService != null
            SuspendableResultKT.Success(isActivated)
        }catch (ex:Exception){
            SuspendableResultKT.Failure(ex)
        }
    }

    override suspend fun activate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "activate called", null)
       return try {
            val currentPairedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            // The instance returned by start is stored here, but the success flag below comes from
            // the activator lookup, not from this field.
            configurationSdkService = SdkServiceActivator.instance.start(SdkServiceType.Configuration, currentPairedDevices) as ConfigurationService?
            externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "service activated:  ${currentConfigurationSdkService != null}", null)
           SuspendableResultKT.Success(currentConfigurationSdkService != null)
       } catch (ex:Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - activate failure", null)
           SuspendableResultKT.Failure(ex)
        }
    }

    override suspend fun deactivate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "deactivate called", null)
        return try  {
            // The stored reference is cleared only when stop reports true, so a stop returning
            // false leaves it set.
            val wasDeactivated = SdkServiceActivator.instance.stop(SdkServiceType.Configuration)
            if (wasDeactivated) {
                configurationSdkService = null
            }
            externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "service deactivation successfully completed:  $wasDeactivated", null)
            SuspendableResultKT.Success(wasDeactivated)
        } catch (ex:Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - deactivate failure", null)
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Judging by getInfoInternal's parameter type, execute hands this lambda the paired device
     * set. Awaiting the deferred rethrows any exceptional completion inside execute.
     */
    suspend fun getInfo(hearingSystem: HearingSystemKT): SuspendableResultKT<CallControlInfoKT> {
        return execute(hearingSystem) { getInfoInternal(it).await() }
    }

    /**
     * Waits until the SDK enable or disable callback completes the deferred created by
     * setInternal.
     */
    suspend fun set(hearingSystem: HearingSystemKT, shouldEnable: Boolean): SuspendableResultKT<Boolean> {
        return execute(hearingSystem) { setInternal(shouldEnable).await() }
    }

    /**
     * Unlike getInfo and set, no deferred is awaited here; the subscribeInternal result is
     * returned directly.
     */
    suspend fun subscribe(hearingSystem: HearingSystemKT, delegate: ICallControlEventsDelegateKT): SuspendableResultKT<Boolean> {
        return execute(hearingSystem) { subscribeInternal(delegate) }
    }

    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "unsubscribe called", null)
        return try {
            // Null tokens are skipped by the safe call. The map is cleared only after every token
            // has been unregistered, and dropping the delegate stops change notifications.
            subscriptionObserverTokens.values.forEach { it?.unregisterSafely() }
            subscriptionObserverTokens.clear()
            callControlEventsDelegate = null
            externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "unsubscribe exited with true", null)
            SuspendableResultKT.Success(true)
        } catch (ex: Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - unsubscribe failure", null)
            SuspendableResultKT.Failure(ex)
        }
    }

    /**
     * Returns a pending deferred at once; the SDK callback completes it later. Success completes
     * it with true, and Failure completes it exceptionally with an exception built by
     * HABExceptionFactoryKT. A synchronous exception, such as the !! when no service is selected,
     * instead completes it with ServiceExecutionFailed.
     */
    private fun setInternal(shouldEnable: Boolean)  : CompletableDeferred<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "call control set called, should enable: $shouldEnable", null)
        val deferred = CompletableDeferred<Boolean>()
        try{
            val acceptEndCallOrAcceptStream = currentConfigurationSdkService!!.acceptEndCallOrAcceptStream
            // shouldEnable picks the feature's enable call and false picks disable. Both callbacks
            // report through the same deferred in the same way.
            if (shouldEnable) {
                acceptEndCallOrAcceptStream.enable { asyncResult ->
                    (asyncResult as? AsyncResult.Success)?.let { _ ->
                        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "call control enabling completed successfully", null)
                        deferred.complete(true)
                    }
                    (asyncResult as? AsyncResult.Failure)?.let { failure ->
                        externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, failure.error.description, null)
                        deferred.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(serviceType, failure))
                    }
                }
            } else {
                acceptEndCallOrAcceptStream.disable { asyncResult ->
                    (asyncResult as? AsyncResult.Success)?.let { _ ->
                        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "call control disabling completed successfully", null)
                        deferred.complete(true)
                    }
                    (asyncResult as? AsyncResult.Failure)?.let { failure ->
                        externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, failure.error.description, null)
                        deferred.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(serviceType, failure))
                    }
                }
            }
        }catch (ex:Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - set failure", null)
            deferred.completeExceptionally(ServiceExecutionFailed(serviceType, ex.message))
        }

        return deferred
    }

    /**
     * Reads only the sides that have a paired device. For example, with just a LEFT device paired,
     * rightDeviceData stays null and the result carries left data only. If any device state is
     * READING, the read is deferred until an observer sees no READING state.
     */
    private fun getInfoInternal(pairedDevices: Set<PairedDevice>) : CompletableDeferred<CallControlInfoKT> {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "getInfo called", null)
        val deferred = CompletableDeferred<CallControlInfoKT>()
        try {
            val shouldReadLeftDevice = pairedDevices.any { it.side == Side.LEFT }
            val shouldReadRightDevice = pairedDevices.any { it.side == Side.RIGHT }
            var leftDeviceData: CallControlDataKT? = null
            var rightDeviceData: CallControlDataKT? = null
            val acceptEndCallOrAcceptStream: AcceptEndCallOrAcceptStreamDeviceFeature = currentConfigurationSdkService!!.acceptEndCallOrAcceptStream
            // Snapshot of the current per-device states; the map keys carry the side used later by
            // readCallControlData.
            val anyDeviceReading = acceptEndCallOrAcceptStream.states.value.values.any { it == AcceptEndCallOrAcceptStreamState.READING }

            if (anyDeviceReading) {
                // A device is still reading: complete once no state is READING any more
                subscriptionObserverTokens[CALL_CONTROL_READING_STATE_OBSERVER_TOKEN_KEY] = acceptEndCallOrAcceptStream.states.register { states ->
                    if (states.values.any { it == AcceptEndCallOrAcceptStreamState.READING } == false) {
                        if (shouldReadLeftDevice) {
                            leftDeviceData = readCallControlData(Side.LEFT, acceptEndCallOrAcceptStream)
                        }
                        if (shouldReadRightDevice) {
                            rightDeviceData = readCallControlData(Side.RIGHT, acceptEndCallOrAcceptStream)
                        }
                        latestInfo = CallControlInfoKT(leftDeviceData, rightDeviceData)
                        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "getInfo exited with CallControlInfoKT", null)
                        // The observer can fire again after this point, but complete on an already
                        // completed deferred returns false, so only the first non-READING update
                        // sets the result. invokeOnCompletion then unregisters the token, whether
                        // the deferred completes normally or exceptionally.
                        deferred.complete(latestInfo!!)
                    }
                }.also { token -> deferred.invokeOnCompletion { token.unregister() } }
            } else {
                // Synchronous path: for example, with no state READING and both sides paired, both
                // sides are read here and the deferred is already complete when it is returned.
                if (shouldReadLeftDevice) {
                    leftDeviceData = readCallControlData(Side.LEFT, acceptEndCallOrAcceptStream)
                }
                if (shouldReadRightDevice) {
                    rightDeviceData = readCallControlData(Side.RIGHT, acceptEndCallOrAcceptStream)
                }

                latestInfo = CallControlInfoKT(leftDeviceData, rightDeviceData)
                externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "getInfo exited with CallControlInfoKT", null)
                deferred.complete(latestInfo!!)
            }
        } catch (ex : Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - getInfo failure", null)
            // Errors from the synchronous path, including ServiceExecutionFailed thrown by
            // readCallControlData, are wrapped again here with the exception's message.
            deferred.completeExceptionally(ServiceExecutionFailed(serviceType, ex.message))
        }
        return deferred
    }

    /**
     * Builds one side's data from the first entry in each state map whose key matches the side. A
     * side missing from states gives a null current state. In featureStates, only SUPPORTED yields
     * true; a missing entry or any other value yields false. Any exception is logged and rethrown
     * as ServiceExecutionFailed.
     */
    private fun readCallControlData(side: Side, callControlFeature: AcceptEndCallOrAcceptStreamDeviceFeature): CallControlDataKT  {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "readCallControlData called", null)
        try {
            val stateEntry = callControlFeature.states.value.entries.firstOrNull { state -> state.key.side == side }
            val currentState  =  stateEntry?.value?.toCallControlState()

            val featureEntry = callControlFeature.featureStates.value.entries.firstOrNull { state -> state.key.side == side }
            val featureState = when (featureEntry?.value) {
                DeviceFeatureState.SUPPORTED -> true
                null -> false
                else -> false
            }

            externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "readCallControlData exited with CallControlDataKT", null)
            return CallControlDataKT(featureState, currentState)

        } catch ( ex : Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - readCallControlData failure", null)
            throw ServiceExecutionFailed(serviceType, ex.message)
        }
    }

    /**
     * Replaces an existing subscription by calling unsubscribe first, but only when a delegate is
     * already stored. That call also unregisters any pending getInfo reading observer in the token
     * map. A null delegate returns false without registering anything. Exceptions are rethrown as
     * ServiceSubscriptionFailed.
     */
    private suspend fun subscribeInternal(delegate: ICallControlEventsDelegateKT?) : Boolean {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "subscribe called", null)
        try {
            if (callControlEventsDelegate != null) {
                unsubscribe()
            }

            delegate?.let{
                callControlEventsDelegate = delegate
                val acceptEndCallOrAcceptStreamDeviceFeature = currentConfigurationSdkService!!.acceptEndCallOrAcceptStream
                // Two observers are registered, one on states and one on featureStates. A change
                // in either one triggers a full re-read of both sides, so the delegate always
                // receives both sides together.
                subscriptionObserverTokens[CALL_CONTROL_OBSERVER_TOKEN_KEY] = acceptEndCallOrAcceptStreamDeviceFeature.states.register { _ ->
                    handleCallControlDataChangedInternal(acceptEndCallOrAcceptStreamDeviceFeature) }

                subscriptionObserverTokens[CALL_CONTROL_FEATURE_OBSERVER_TOKEN_KEY] = acceptEndCallOrAcceptStreamDeviceFeature.featureStates.register { _ ->
                    handleCallControlDataChangedInternal(acceptEndCallOrAcceptStreamDeviceFeature) }

                externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "subscribe exited with true", null)
                return true
            }
            externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "subscribe exited with false", null)
            return false
        } catch (ex : Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - subscribe failure", null)
            throw ServiceSubscriptionFailed(serviceType, ex.message)
        }
    }

    /**
     * Reads both sides whatever is paired; a side with no entries gets a false feature flag and a
     * null state. The same latestInfo object is updated and passed to the delegate each time.
     * Exceptions are logged and not rethrown, because this runs inside SDK observer callbacks.
     */
    internal fun handleCallControlDataChangedInternal(acceptEndCallOrAcceptStream: AcceptEndCallOrAcceptStreamDeviceFeature) {
        externalLogger?.log(LogSeverityKT.Debug, CallControlServiceKT::class.java.name, "handleCallControlDataChanged called ", null)
        try {
            // Creates an empty info object before the first getInfo has run, so the property
            // assignments below have a target.
            if(latestInfo == null)
                latestInfo = CallControlInfoKT()

            latestInfo?.leftData = readCallControlData(Side.LEFT, acceptEndCallOrAcceptStream)
            latestInfo?.rightData =  readCallControlData(Side.RIGHT, acceptEndCallOrAcceptStream)
            callControlEventsDelegate?.onStateChanged(latestInfo)
        } catch (ex : Exception) {
            externalLogger?.log(LogSeverityKT.Error, CallControlServiceKT::class.java.name, ex.message ?: "Exception - handleCallControlDataChanged failure", null)
        }
    }

    /**
     * There are three distinct keys. The reading-state observer used by getInfoInternal has its
     * own key, so it never overwrites the two subscription tokens, and unsubscribe still
     * unregisters it along with them.
     */
    companion object {
        private const val CALL_CONTROL_OBSERVER_TOKEN_KEY = "callControlObserverTokenKey"
        private const val CALL_CONTROL_FEATURE_OBSERVER_TOKEN_KEY = "callControlFeatureObserverTokenKey"
        private const val CALL_CONTROL_READING_STATE_OBSERVER_TOKEN_KEY = "callControlReadingStateObserverTokenKey"
    }
}
