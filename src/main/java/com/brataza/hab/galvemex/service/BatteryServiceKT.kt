/*
 * Exposes the battery levels of a hearing system's left and right devices through the Monitoring
 * SDK service, either as a one-off read or as a subscription. Activation, deactivation and status
 * checks all go through SdkServiceActivator, and each read of monitoringSdkService asks the
 * activator for the current Monitoring instance. getInfo takes the current states map, then
 * watches it for up to four seconds until each paired side has reported. subscribe registers one
 * observer whose updates are merged into the shared latestInfo and passed to the delegate, and
 * unsubscribe removes both. Errors are logged, then returned as Failure results or thrown as
 * service exceptions.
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
import com.brataza.hab.galvemex.internals.extensions.withResultTimeout
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IBatteryEventsDelegateKT
import com.brataza.hab.galvemex.service.models.BatteryDataKT
import com.brataza.hab.galvemex.service.models.BatteryInfoKT
import com.brataza.hab.galvemex.service.models.BatteryTypeKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.monitoring.MonitoringService
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * Battery service handle the ability to check for battery state in the Hearing System.
 */
class BatteryServiceKT internal constructor() : ServiceBaseKT() {

    /**
     * Set only by subscribeInternal and cleared by unsubscribe, so a non-null value marks an
     * active subscription.
     */
    private var batteryEventsDelegate: IBatteryEventsDelegateKT? = null
    /**
     * Holds the battery info built up across subscription updates; unsubscribe does not reset it,
     * so a later subscription keeps updating the same object.
     */
    private var latestInfo: BatteryInfoKT? = null

    /**
     * Holds at most one token, stored under BATTERY_OBSERVER_TOKEN_KEY, because subscribeInternal
     * unsubscribes before it registers again.
     */
    private var subscriptionObserverTokens: MutableMap<String, ObserverToken> = mutableMapOf()

    /**
     * The getter ignores the backing field and calls select on the activator each time, so every
     * access reflects the activator's current state.
     */
    private var monitoringSdkService: MonitoringService? = null
        get() = SdkServiceActivator.instance.select(SdkServiceType.Monitoring) as MonitoringService?

    override val nativeServiceUsed: SdkServiceType get() = SdkServiceType.Monitoring

    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.Battery

    /**
     * Reports true only if the activator says Monitoring is active for the paired devices matched
     * to this hearing system and select also returns an instance.
     */
    override suspend fun isActivated(hearingSystem: HearingSystemKT) : SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"isActivated called", null)
        return try {

            val matchedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)

            val serviceActivated = SdkServiceActivator.instance.isActivated(
                SdkServiceType.Monitoring,
                matchedDevices
            )

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"isActivated exited with $serviceActivated", null)
            SuspendableResultKT.Success(serviceActivated && monitoringSdkService != null)

        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - isActivated failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Starts Monitoring for the matched paired devices; the Success value is whether the getter
     * can resolve an instance after the start.
     */
    override suspend fun activate(hearingSystem: HearingSystemKT) : SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"activate called", null)

        return try {
            val matchedDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)

            monitoringSdkService = SdkServiceActivator.instance.start(
                SdkServiceType.Monitoring,
                matchedDevices
            ) as MonitoringService?

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"service activated: ${monitoringSdkService != null}", null)
            SuspendableResultKT.Success(monitoringSdkService != null)

        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - activate failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * The Success value is the boolean returned by the activator's stop; an exception becomes a
     * Failure instead of being thrown.
     */
    override suspend fun deactivate(hearingSystem: HearingSystemKT) : SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"deactivate called", null)

        return try {
            val deactivated = SdkServiceActivator.instance.stop(SdkServiceType.Monitoring)

            if(deactivated) monitoringSdkService = null

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"service deactivation successfully completed:  $deactivated", null)
            SuspendableResultKT.Success(deactivated)

        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - deactivate failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Get the battery information related to the provided hearing system.
     *
     * The call waits up to [EXECUTION_TIMEOUT_MILLIS] for the battery states.
     */
    suspend fun getInfo(hearingSystem: HearingSystemKT) : SuspendableResultKT<BatteryInfoKT> =
        execute(hearingSystem) { getInfoInternal(it) }

    /**
     * Subscribe to battery levels changes.
     *
     * @param hearingSystem the Hearing System instance
     * @param delegate the callback implementation for battery changes
     */
    suspend fun subscribe(hearingSystem: HearingSystemKT, delegate: IBatteryEventsDelegateKT) : SuspendableResultKT<Boolean> =
        execute(hearingSystem) { subscribeInternal(delegate) }

    /**
     * Unsubscribe to battery levels changes.
     *
     * @return TRUE on the successful completion of the method call
     */
    suspend fun unsubscribe() : SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"unsubscribe called", null)

        return try {
            // Each token is unregistered before the map is cleared, since clearing first would
            // lose the only references to the live observers.
            subscriptionObserverTokens.values.forEach { it?.unregisterSafely() }
            subscriptionObserverTokens.clear()

            batteryEventsDelegate = null

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"unsubscribe exited with true", null)
            SuspendableResultKT.Success(true)

        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - unsubscribe failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    //region private

    private suspend fun getInfoInternal(matchedDevices: Set<PairedDevice>) : BatteryInfoKT {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"getInfo called", null)

        // Declared outside the try so that the timeout branch below can still return whatever has
        // been read so far.
        var leftData: BatteryDataKT? = null
        var rightData: BatteryDataKT? = null

        // A side is mandatory only if a matched paired device is on that side; for example, a
        // right-only system leaves leftMandatory false, so leftData may stay null.
        val leftMandatory: Boolean = matchedDevices.any { it.side == Side.LEFT }
        val rightMandatory: Boolean = matchedDevices.any { it.side == Side.RIGHT }

        // A side that is not mandatory counts as already taken, so the completion check below only
        // waits on the paired sides.
        var didLeftTaken: Boolean = !leftMandatory
        var didRightTaken: Boolean = !rightMandatory

        return try {

            // The current snapshot is read in safe mode, so a read error gives null instead of
            // throwing. These values do not mark a side as taken, so the code still waits for an
            // update or the timeout.
            leftData = readBatteryData(Side.LEFT, monitoringSdkService!!.batteryStateDeviceFeature.states.value, true)
            rightData = readBatteryData(Side.RIGHT, monitoringSdkService!!.batteryStateDeviceFeature.states.value, true)

            // The observer completes the deferred once every mandatory side has appeared in some
            // update. Without that, the wait ends when EXECUTION_TIMEOUT_MILLIS runs out.
            withResultTimeout(EXECUTION_TIMEOUT_MILLIS) { deferred ->
                val observerToken = monitoringSdkService!!.batteryStateDeviceFeature.states.register({ states ->

                    if(states.isEmpty() || states.entries.isEmpty()) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"getInfo found empty states, waiting on the observer", null)
                        return@register // do nothing and wait on the observable to be covered
                    }

                    // Once a side is taken it is no longer overwritten, so later updates in the
                    // same wait cannot change the first value received.
                    if (leftMandatory && !didLeftTaken) {
                        // An update with no LEFT entry keeps the snapshot value.
                        readBatteryData(Side.LEFT, states)?.let { leftData = it; didLeftTaken = true }
                    }
                    if (rightMandatory && !didRightTaken) {
                        readBatteryData(Side.RIGHT, states)?.let { rightData = it; didRightTaken = true }
                    }

                    if (didLeftTaken && didRightTaken) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"getInfo exited with BatteryInfoKT", null)
                        deferred.complete(BatteryInfoKT(leftData, rightData))
                    }
                })

                // Unregistering on completion removes the observer whether the deferred finishes
                // normally or is cancelled, so no observer outlives this call.
                deferred.invokeOnCompletion { observerToken.unregister() }
            }
        }catch (e: CancellationException) {
            // A cancelled caller gets its cancellation; only the wait's own timeout goes on below.
            currentCoroutineContext().ensureActive()

            // When this point is reached the caller is still active, so the CancellationException
            // is handled as the wait's own timeout.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "CancellationException - getInfo check timed out", null)

            // On timeout the data read so far is returned, unless a paired side is still missing
            if((leftMandatory && leftData==null) || (rightMandatory && rightData==null)) throw ServiceExecutionFailed(serviceType, "Cannot load service data. Operation cancelled due timeout.")

            // Example: the snapshot gave left 80 and right 65, and no update arrived within 4000
            // ms, so the result is left 80 and right 65. If the right snapshot had been missing on
            // a two-sided system, the line above would throw instead.
            return BatteryInfoKT(leftData, rightData)

        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - getInfo failure", null)
            // Any other failure, such as a missing service instance for the !! calls, is rethrown
            // as ServiceExecutionFailed. A ServiceExecutionFailed thrown in the catch above does
            // not reach this handler.
            throw ServiceExecutionFailed(serviceType, e.message)
        }
    }

    /**
     * Takes the first entry whose paired device is on the given side and wraps its value as a
     * replaceable battery. For example, {RIGHT: 70} with side LEFT gives null. useSafeMode decides
     * whether an exception becomes null or ServiceExecutionFailed.
     */
    private fun readBatteryData(side: Side, states: Map<PairedDevice, Int>, useSafeMode: Boolean = false) : BatteryDataKT? {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"readBatteryData called", null)

        return try {

            val sideData = states.entries.find { s -> s.key.side == side }

            if(sideData!=null) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"readBatteryData exited with BatteryDataKT", null)

                return BatteryDataKT(true, BatteryTypeKT.REPLACEABLE, sideData.value)
            }

            // This listing is built only when the side is missing, so the log shows which sides
            // and levels did arrive.
            val printableList = states.entries.joinToString { state -> "(${state.key.side}: ${state.value}%)" }
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"Searching for side: $side, got entries: $printableList", null)

            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"readBatteryData exited with null", null)
            null

        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - readBatteryData failure", null)
            if(!useSafeMode) throw ServiceExecutionFailed(serviceType,  e.message)
            null
        }
    }

    private suspend fun subscribeInternal(delegate: IBatteryEventsDelegateKT?) : Boolean {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"subscribe called", null)
        return try {

            // An existing subscription is always removed first, even when the new delegate is
            // null. A null delegate therefore cancels the current subscription and returns false.
            if (batteryEventsDelegate!=null) unsubscribe()

            if (delegate != null) {
                batteryEventsDelegate = delegate

                // If no Monitoring instance can be resolved, the !! throws here; the catch below
                // turns that into ServiceSubscriptionFailed, and the delegate field stays set.
                val stateDeviceFeature = monitoringSdkService!!.batteryStateDeviceFeature

                // Register battery level change updates
                subscriptionObserverTokens[BATTERY_OBSERVER_TOKEN_KEY] = stateDeviceFeature.states.register({ states ->
                    handleLevelChangedInternal(states)
                })

                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"subscribe exited with true", null)
                true
            } else {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"subscribe exited with false", null)
                false
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - subscribe failure", null)
            throw ServiceSubscriptionFailed(serviceType, e.message)
        }
    }

    /**
     * Method called internally when battery level changes.
     */
    private fun handleLevelChangedInternal(states: Map<PairedDevice, Int>) {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, BatteryServiceKT::class.java.name,"handleLevelChanged called ", null)

        try {

            // The first update creates latestInfo. After that the same object is changed in place
            // and passed to the delegate each time.
            if (latestInfo == null) latestInfo = BatteryInfoKT()

            // A side with no data yet is filled through readBatteryData. If that read throws, the
            // catch below logs it and the delegate is not called for this update.
            if(latestInfo?.leftData == null) latestInfo?.leftData =  readBatteryData(Side.LEFT, states)
            else {
                val sideData = states.entries.find { statePair -> statePair.key.side == Side.LEFT }

                // Once a side exists, only its level is replaced. An update without that side sets
                // the level to null: for example, left 60 followed by an update holding only RIGHT
                // leaves left at null.
                latestInfo?.leftData?.levelPercentage  = sideData?.value
            }

            if(latestInfo?.rightData == null) latestInfo?.rightData =  readBatteryData(Side.RIGHT, states)
            else {
                val sideData = states.entries.find { statePair -> statePair.key.side == Side.RIGHT }

                latestInfo?.rightData?.levelPercentage  = sideData?.value
            }


            // Call delegate
            batteryEventsDelegate?.onBatteryChanged(latestInfo)

        } catch (e: Exception) {
            // Errors are logged and swallowed so that a bad update never propagates back into the
            // observable's callback.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, BatteryServiceKT::class.java.name, e.message ?: "Exception - handleLevelChanged failure", null)
        }
    }

    //endregion

    companion object {
        private const val BATTERY_OBSERVER_TOKEN_KEY = "batteryObserverTokenKey"

        private const val FEATURE_STATE_OBSERVER_TOKEN_KEY = "featureStateObserverTokenKey"

        /**
         * This bounds the observer wait in getInfoInternal to four seconds.
         */
        private const val EXECUTION_TIMEOUT_MILLIS = 4_000L
    }
}
