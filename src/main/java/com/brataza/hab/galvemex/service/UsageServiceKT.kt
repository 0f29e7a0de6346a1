/*
 * Wraps the SDK Monitoring service as a usage service that reports how long each hearing aid has
 * been worn since its last reset. Activation, deactivation and the activation check go through the
 * shared SdkServiceActivator for the Monitoring type, using the paired devices matched from the
 * given hearing system. getInfo reads wearing times once and turns the per-device map into a
 * UsageInfoKT with left and right data. subscribe registers an observer on the wearing-time
 * feature states, so each change triggers a fresh read that is pushed to the stored delegate. The
 * token map, the delegate and latestInfo are state shared by subscribe, unsubscribe and the change
 * handler, and every entry point logs through the optional external logger.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.internals.extensions.matchPairedDevices
import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions.Companion.matchPairedDevices
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IUsageEventsDelegateKT
import com.brataza.hab.galvemex.service.models.UsageInfoKT
import com.brataza.hab.galvemex.service.models.WearingDataKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.monitoring.MonitoringService
import com.galvemex.mobilesdk.services.monitoring.WearingTime
import kotlinx.coroutines.CompletableDeferred

/**
 * getInfo and subscribe need a selectable Monitoring service, since both dereference it with !!
 * and a null service throws inside their try blocks, ending in ServiceExecutionFailed or
 * ServiceSubscriptionFailed respectively.
 */
internal class UsageServiceKT : ServiceBaseKT() {
    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.Usage

    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.Monitoring

    companion object {
        private const val USAGE_OBSERVER_TOKEN_KEY = "usageObserverTokenKey"
        private const val SUPPORTED_CHECK_TIMEOUT_MILLIS: Long = 15 * 1000
    }

    /**
     * Set only by subscribeInternal and cleared by unsubscribe, so a non-null value marks an
     * active subscription that the next subscribe must tear down first.
     */
    private var usageEventsDelegate: IUsageEventsDelegateKT? = null

    /**
     * Each read calls the activator's select for Monitoring rather than returning a stored value,
     * so the result follows whatever the activator holds at that moment.
     */
    private var monitoringSdkService: MonitoringService? = null
        get() {
            return SdkServiceActivator.instance.select(SdkServiceType.Monitoring) as MonitoringService?
        }

    /**
     * subscribeInternal writes only the single USAGE_OBSERVER_TOKEN_KEY entry, so the map holds at
     * most one token; unsubscribe unregisters every value and then empties it.
     */
    private val subscriptionObserverTokens = mutableMapOf<String, ObserverToken?>()

    /**
     * Last UsageInfoKT built from a successful read, written both by getInfoInternal and by the
     * change handler before the delegate is notified.
     */
    private var latestInfo: UsageInfoKT? = null

    override suspend fun isActivated(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        val functionName = "isActivated"
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug, UsageServiceKT::class.java.name, "$functionName called", null
        )
        return try {
            val pairedDevices = hearingSystem.matchPairedDevices()
            val isActivated =
                SdkServiceActivator.instance.isActivated(SdkServiceType.Monitoring, pairedDevices)
            // This log records only the activator's answer, before it is combined with the service
            // check below.
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug, UsageServiceKT::class.java.name, "$functionName exited with $isActivated", null
            )
            // True only when the activator reports Monitoring active for these devices and a
            // Monitoring service can also be selected; for example, active with no selectable
            // service yields Success(false).
            val outcome = isActivated && (monitoringSdkService != null)
            SuspendableResultKT.Success(outcome)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                UsageServiceKT::class.java.name,
                e.message ?: "Exception - $functionName failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    override suspend fun activate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        val functionName = "activate"
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug, UsageServiceKT::class.java.name, "$functionName called", null
        )
        return try {
            val pairedDevices = hearingSystem.matchPairedDevices()
            // A null return gives Success(false); if start returns an object that is not a
            // MonitoringService, the cast throws ClassCastException and the call ends in Failure.
            monitoringSdkService =
                SdkServiceActivator.instance.start(SdkServiceType.Monitoring, pairedDevices) as MonitoringService?

            val monitoringActivation = (monitoringSdkService != null)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                UsageServiceKT::class.java.name,
                "service activated:  $monitoringActivation",
                null
            )
            SuspendableResultKT.Success(monitoringActivation)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                UsageServiceKT::class.java.name,
                e.message ?: "Exception - $functionName failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    override suspend fun deactivate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        val functionName = "deactivate"
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug, UsageServiceKT::class.java.name, "$functionName called", null
        )
        return try {
            // Unlike start and isActivated, stop takes no paired devices, only the service type.
            val deactivationSucceeded = SdkServiceActivator.instance.stop(SdkServiceType.Monitoring)

            // The field is cleared only on a successful stop; a false result is still reported as
            // Success(false), not as Failure.
            if (deactivationSucceeded) {
                monitoringSdkService = null
            }
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                UsageServiceKT::class.java.name,
                "service deactivation successfully completed:  $deactivationSucceeded",
                null
            )
            SuspendableResultKT.Success(deactivationSucceeded)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                UsageServiceKT::class.java.name,
                e.message ?: "Exception - $functionName failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    suspend fun getInfo(hearingSystem: HearingSystemKT): SuspendableResultKT<UsageInfoKT?> {
        // The lambda ignores the paired-device set it receives and awaits the deferred, so an
        // exceptional completion is rethrown at await inside execute.
        val function: suspend (Set<PairedDevice>) -> UsageInfoKT? =
            {
                getInfoInternal().await()
            }
        return execute(hearingSystem, function)
    }

    suspend fun subscribe(hearingSystem: HearingSystemKT, delegate: IUsageEventsDelegateKT?)
    : SuspendableResultKT<Boolean> {
        // As with getInfo, the paired-device set is ignored; exceptions from subscribeInternal
        // propagate out of the lambda into execute.
        val function: suspend (Set<PairedDevice>) -> Boolean =
            {
                subscribeInternal(delegate)
            }
        return execute(hearingSystem, function)
    }

    suspend fun unsubscribe(): SuspendableResultKT<Boolean?> {
        val functionName = "unsubscribe"
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            UsageServiceKT::class.java.name,
            "$functionName called",
            null
        )
        return try {
            // Null tokens are skipped by the safe call; each remaining token is unregistered
            // before the map is cleared.
            subscriptionObserverTokens.values.forEach { observerToken ->
                observerToken?.unregisterSafely()
            }
            subscriptionObserverTokens.clear()
            // Dropping the delegate here is what lets subscribeInternal reuse this method to end
            // an earlier subscription before registering a new one.
            usageEventsDelegate = null
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                UsageServiceKT::class.java.name,
                "$functionName exited with true",
                null
            )
            // Returns Success(true) even when there was no subscription to remove.
            SuspendableResultKT.Success(true)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                UsageServiceKT::class.java.name,
                e.message ?: "Exception - $functionName failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Bridges the callback-based read to a deferred that is returned before the read callback
     * runs, so callers must await it. A successful read completes it with the converted data, an
     * async failure completes it with an exception built by HABExceptionFactoryKT, and an
     * exception while starting the read completes it with ServiceExecutionFailed.
     */
    private fun getInfoInternal(): CompletableDeferred<UsageInfoKT?> {
        val functionName = "getInfo"
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, UsageServiceKT::class.java.name, "$functionName called", null)
        val completable = CompletableDeferred<UsageInfoKT?>()
        try {
            // When no Monitoring service is selected, !! throws NullPointerException, which the
            // catch below turns into an exceptional completion.
            monitoringSdkService!!.wearingTime.read { asyncResult ->
                when (asyncResult) {
                    is AsyncResult.Success -> {
                        val usageInfo = readWearingData(asyncResult.result)
                        // The cache is updated before completion, so an awaiting caller and later
                        // change notifications see the same latest value.
                        latestInfo = usageInfo
                        GalvemexImplementationKT.externalLogger?.log(
                            LogSeverityKT.Debug,
                            UsageServiceKT::class.java.name,
                            "$functionName exited with UsageInfoKT",
                            null
                        )
                        completable.complete(usageInfo)
                    }

                    is AsyncResult.Failure -> completable.completeExceptionally(
                        HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(
                            serviceType,
                            asyncResult
                        )
                    )
                }
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                UsageServiceKT::class.java.name,
                e.message ?: "Exception - $functionName failure",
                null
            )
            completable.completeExceptionally(
                ServiceExecutionFailed(
                    serviceType,
                    e.message
                )
            )
        }
        return completable
    }

    /**
     * Takes the first entry whose device side is LEFT and the first whose side is RIGHT; other
     * entries are ignored and a missing side becomes null. For example, a map holding only a right
     * device yields leftData null and rightData carrying that device's lastResetDate and
     * secondsSinceLastReset. Any exception is logged and rethrown as ServiceExecutionFailed.
     */
    private fun readWearingData(wearingMap: Map<PairedDevice, WearingTime>): UsageInfoKT {
        val functionName = "readWearingData"
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, UsageServiceKT::class.java.name, "$functionName called", null)
        try {
            // Because of firstOrNull, a second device reported for the same side is dropped.
            val leftDeviceWearingPair: Map.Entry<PairedDevice, WearingTime>? =
                wearingMap.entries.firstOrNull { hashMapEntry -> hashMapEntry.key.side == Side.LEFT }
            val leftDeviceWearingTime = leftDeviceWearingPair?.value

            val rightDeviceWearingPair: Map.Entry<PairedDevice, WearingTime>? =
                wearingMap.entries.firstOrNull { hashMapEntry -> hashMapEntry.key.side == Side.RIGHT }
            val rightDeviceWearingTime = rightDeviceWearingPair?.value

            val wearingDataLeftSide = if (leftDeviceWearingTime != null) {
                WearingDataKT(
                    lastResetDate = leftDeviceWearingTime.lastResetDate,
                    secondsSinceLastReset = leftDeviceWearingTime.secondsSinceLastReset
                )
            } else {
                null
            }
            val wearingDataRightSide = if (rightDeviceWearingTime != null) {
                WearingDataKT(
                    lastResetDate = rightDeviceWearingTime.lastResetDate,
                    secondsSinceLastReset = rightDeviceWearingTime.secondsSinceLastReset
                )
            } else {
                null
            }
            val usageInfo = UsageInfoKT(rightData = wearingDataRightSide, leftData = wearingDataLeftSide)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                UsageServiceKT::class.java.name,
                "$functionName exited with UsageInfoKT",
                null
            )
            return usageInfo
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                UsageServiceKT::class.java.name,
                e.message ?: "Exception - $functionName failure",
                null
            )
            throw ServiceExecutionFailed(serviceType, e.message)
        }
    }

    /**
     * Replaces any current subscription: if a delegate is already set, unsubscribe removes the old
     * token first, so repeated calls do not stack observers. A null delegate still ends an
     * existing subscription and returns false without registering anything; other exceptions,
     * including a missing service, are rethrown as ServiceSubscriptionFailed.
     */
    private suspend fun subscribeInternal(delegate: IUsageEventsDelegateKT?): Boolean {
        val functionName = "subscribe"
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, UsageServiceKT::class.java.name, "$functionName called", null)
        try {
            if (usageEventsDelegate != null) {
                // unsubscribe reports problems through its result instead of throwing, and that
                // result is not checked here.
                unsubscribe()
            }
            return if (delegate != null) {
                // The delegate is stored before registering, so any change callback that arrives
                // already has a delegate to notify.
                this.usageEventsDelegate = delegate
                // The observer ignores the feature-state value it is given and only triggers a
                // fresh wearing-time read.
                val observerToken = monitoringSdkService!!.wearingTime.featureStates.register {
                    handleWearingTimeChangedInternal()
                }
                // Stored under the fixed key so unsubscribe can later unregister it.
                subscriptionObserverTokens[USAGE_OBSERVER_TOKEN_KEY] = observerToken
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    UsageServiceKT::class.java.name,
                    "$functionName exited with true",
                    null
                )
                true
            } else {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    UsageServiceKT::class.java.name,
                    "$functionName exited with false",
                    null
                )
                false
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error, UsageServiceKT::class.java.name, e.message ?: "Exception - $functionName failure", null
            )
            throw ServiceSubscriptionFailed(serviceType, e.message)
        }
    }

    /**
     * Runs on each wearing-time feature-state change registered by subscribeInternal: it reads
     * wearing times again, updates latestInfo and passes the result to the delegate. Nothing is
     * returned, and an exception while starting the read is only logged, so the delegate hears
     * nothing in that case.
     */
    fun handleWearingTimeChangedInternal() {
        val functionName = "handleWearingTimeChanged"
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            UsageServiceKT::class.java.name,
            "$functionName called ",
            null
        )
        try {
            monitoringSdkService!!.wearingTime.read { asyncResult ->
                when (asyncResult) {
                    is AsyncResult.Success -> {
                        latestInfo = readWearingData(asyncResult.result)
                        // The delegate is read when the callback runs, so if unsubscribe has
                        // cleared it meanwhile, the safe call skips the notification.
                        usageEventsDelegate?.onUsageChanged(latestInfo)
                    }

                    is AsyncResult.Failure -> {
                        // Read failures are ignored; the delegate is not notified.
                    }
                }
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error, UsageServiceKT::class.java.name, e.message ?: "Exception - $functionName failure", null
            )
        }
    }
}
