/*
 * Reads, sets and observes a single CROS balance value and its range through the SDK's basic
 * remote control service, which SdkServiceActivator starts, stops and looks up. The public request
 * methods pass lambdas to the inherited execute, which hands some of them the hearing system's
 * paired devices. Subscribing registers two SDK observers whose tokens are kept in a map. Their
 * callbacks update the cached latestInfo and latestRangeInfo and forward them to the one
 * registered delegate. Several paths force-unwrap the activator's selected service, so activate
 * must succeed before set, getRanges or subscribe can return normally.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.internals.extensions.withResultTimeout
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.ICrosBalanceEventsDelegateKT
import com.brataza.hab.galvemex.service.models.CrosBalanceDataKT
import com.brataza.hab.galvemex.service.models.CrosBalanceInfoKT
import com.brataza.hab.galvemex.service.models.CrosBalanceRangeDataKT
import com.brataza.hab.galvemex.service.models.CrosBalanceRangeInfoKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Range
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.CrosIdentification
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * Holds per-instance subscription state, so only one delegate is served at a time and a new
 * subscribe replaces the previous one.
 */
class CrosBalanceServiceKT : ServiceBaseKT() {
    /**
     * Non-null only between a successful subscribe and the next unsubscribe; subscribeInternal
     * checks it to decide whether to tear down an existing subscription first.
     */
    private var crosBalanceEventsDelegate: ICrosBalanceEventsDelegateKT? = null
    /**
     * Built lazily by handleLevelChangedInternal and then mutated in place on every level change;
     * getInfoInternal neither reads nor writes it.
     */
    private var latestInfo: CrosBalanceInfoKT? = null
    /**
     * Replaced wholesale by getRangesInternal and mutated in place by handleRangeChangedInternal,
     * so both paths share whichever instance was stored last.
     */
    private var latestRangeInfo: CrosBalanceRangeInfoKT? = null

    /**
     * Does nothing; the SDK observers are registered in subscribeInternal instead.
     */
    suspend fun registerObservers() = Unit

    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.CrosBalance

    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.BasicRemoteControl

    /**
     * Keyed by the two companion token-key constants, so a repeated subscribe overwrites entries
     * rather than adding new ones.
     */
    private val subscriptionObserverTokens = mutableMapOf<String, ObserverToken?>()

    /**
     * Never throws: any exception from device matching or the activator is logged and returned as
     * Failure.
     */
    override suspend fun isActivated(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "isActivated called", null)
        return try {
            val deviceList = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            val isActivated =
                SdkServiceActivator.instance.isActivated(
                    SdkServiceType.BasicRemoteControl,
                    deviceList
                )
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "isActivated exited with $isActivated", null)
            // Success(true) needs both the activator's activated flag for the matched devices and
            // a non-null service instance from select; either alone gives false.
            SuspendableResultKT.Success(
                isActivated && SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null
            )
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - isActivated failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * The return value of start is not used; the result only reports whether select finds a
     * service instance afterwards.
     */
    override suspend fun activate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "activate called", null)
        return try {
            val deviceList = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            SdkServiceActivator.instance.start(SdkServiceType.BasicRemoteControl, deviceList)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                CrosBalanceServiceKT::class.java.name,
                "service activated:  ${(SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null)}",
                null
            )
            SuspendableResultKT.Success(
                SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null
            )
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - activate failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    /**
     * The hearing system is not passed to stop, so this always stops the single BasicRemoteControl
     * service whatever system is given; the result is stop's own boolean.
     */
    override suspend fun deactivate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "deactivate called", null)
        return try {
            val result = SdkServiceActivator.instance.stop(SdkServiceType.BasicRemoteControl)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                CrosBalanceServiceKT::class.java.name,
                "service deactivation successfully completed:  $result",
                null
            )
            SuspendableResultKT.Success(result)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - deactivate failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    /*
     * Service requests
     */

    suspend fun getInfo(hearingSystem: HearingSystemKT): SuspendableResultKT<CrosBalanceInfoKT?> {
        // The lambda's argument is the paired-device set supplied by execute, which
        // getInfoInternal scans for a CROS device.
        return execute(hearingSystem) { getInfoInternal(it) }
    }

    suspend fun getRanges(hearingSystem: HearingSystemKT): SuspendableResultKT<CrosBalanceRangeInfoKT?> {
        // The supplied devices are ignored; the range is read straight from the selected service.
        return execute(hearingSystem) { getRangesInternal() }
    }

    suspend fun set(hearingSystem: HearingSystemKT, level: Double): SuspendableResultKT<Boolean> {
        // The level is forwarded to the SDK unchanged, with no range check against getRanges here.
        return execute(hearingSystem) { setInternal(it, level) }
    }

    suspend fun subscribe(
        hearingSystem: HearingSystemKT,
        delegate: ICrosBalanceEventsDelegateKT?
    ): SuspendableResultKT<Boolean> {
        // A null delegate still tears down any existing subscription and then yields false.
        return execute(hearingSystem) { subscribeInternal(delegate) }
    }

    /**
     * Not routed through execute, so it needs no hearing system and can run even if the service is
     * no longer active.
     */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "unsubscribe called", null)
        return try {
            // Each stored token is unregistered before the map is cleared, so no token is
            // unregistered twice on a later call; the cached latestInfo and latestRangeInfo are
            // kept.
            subscriptionObserverTokens.values.forEach { it?.unregisterSafely() }
            subscriptionObserverTokens.clear()
            crosBalanceEventsDelegate = null
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "unsubscribe exited with true", null)
            SuspendableResultKT.Success(true)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - unsubscribe failure", null)
            SuspendableResultKT.Failure(e)
        }
    }

    /*
     * Service requests
     */

    private suspend fun setInternal(
        pairedDevices: Set<PairedDevice>,
        level: Double
    ): Boolean {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "setIndividual called", null)

        // Bridges the SDK's callback-based setValue to this suspend function: the callback or the
        // catch block completes it, and await below resumes the caller.
        val deferred: CompletableDeferred<Boolean> = CompletableDeferred()
        try {
            //The pairedDevices set is ignored
            val basicRemoteControlService =
                SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService
            // Success completes the deferred with true; Failure completes it exceptionally with an
            // exception built from the async result, which await then rethrows to the caller.
            basicRemoteControlService.crosBalance.setValue(level) { asyncResult: AsyncResult<Unit, SMError> ->
                if (asyncResult is AsyncResult.Success) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "setIndividual exited with true", null)
                    deferred.complete(true)
                } else if (asyncResult is AsyncResult.Failure) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, asyncResult.error.description, null)
                    deferred.completeExceptionally(
                        HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(serviceType, asyncResult)
                    )
                }
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - setIndividual failure", null)
            deferred.completeExceptionally(ServiceExecutionFailed(serviceType, e.message))
        }
        // Suspends until the deferred is completed; no timeout is applied here, unlike
        // getInfoInternal.
        return deferred.await()
    }

    /**
     * Only the first paired device whose CROS identification is RX or TX produces a result;
     * devices without either are skipped, and if none match, the method throws after the loop.
     */
    private suspend fun getInfoInternal(pairedDevices: Set<PairedDevice>): CrosBalanceInfoKT? {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "getInfo called", null)
        for (pairedDevice in pairedDevices) {
            var leftData: CrosBalanceDataKT? = null
            var rightData: CrosBalanceDataKT? = null
            if (pairedDevice.crosIdentification.value == CrosIdentification.CROS_RX || pairedDevice.crosIdentification.value == CrosIdentification.CROS_TX) {
                try {
                    val basicRemoteControlService =
                        (SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) as BasicRemoteControlService?)
                            ?: throw InvalidStateException(InvalidStateException.ExcType.SystemType, "Cannot get Basic Remote Control service instance")
                    // Snapshot of the current value and range taken before waiting, kept so a
                    // cancelled wait can still return something; left and right share one object
                    // because the SDK exposes one balance value.
                    leftData = CrosBalanceDataKT(
                        basicRemoteControlService.crosBalance.value.value,
                        basicRemoteControlService.crosBalance.range.value?.min,
                        basicRemoteControlService.crosBalance.range.value?.max,
                        basicRemoteControlService.crosBalance.range.value?.steps
                    )
                    rightData = leftData

                    // Registers a value observer and returns the CrosBalanceInfoKT from the first
                    // value it delivers; invokeOnCompletion unregisters the observer however the
                    // wait ends, so it does not outlive this call.
                    return withResultTimeout(EXECUTION_TIMEOUT_MILLIS) {
                        basicRemoteControlService.crosBalance.value.register { value: Double ->
                            leftData = CrosBalanceDataKT(
                                value,
                                basicRemoteControlService.crosBalance.range.value?.min,
                                basicRemoteControlService.crosBalance.range.value?.max,
                                basicRemoteControlService.crosBalance.range.value?.steps
                            )
                            rightData = leftData

                            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "getInfo exited with CrosBalanceInfoKT", null)
                            it.complete(CrosBalanceInfoKT(leftData, rightData))
                        }.also { observerToken -> it.invokeOnCompletion { observerToken.unregister() } }
                    }
                } catch (e: CancellationException) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "CancellationException - getInfo check timed out", null)
                    return CrosBalanceInfoKT(leftData, rightData)
                } catch (e: Exception) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - getInfo failure", null)
                    throw ServiceExecutionFailed(serviceType, e.message)
                }
            }
        }
        // Reached when the device set is empty or no device carries a CROS RX or TX
        // identification.
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, "getInfo exited with InvalidStateException", null)
        throw ServiceExecutionFailed(
            serviceType,
            "Cannot load service data. Operation cancelled due to invalid hearing system."
        )
    }

    /**
     * Not suspending and takes no devices; it reads the range synchronously from the selected
     * service.
     */
    private fun getRangesInternal(): CrosBalanceRangeInfoKT {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "getRanges called", null)
        return try {
            val basicRemoteControlService =
                SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService
            val crosBalance = basicRemoteControlService.crosBalance
            val rangeData = CrosBalanceRangeDataKT(
                crosBalance.range.value?.min,
                crosBalance.range.value?.max,
                crosBalance.range.value?.steps
            )
            // The returned object is also the cached one, so a later handleRangeChangedInternal
            // call changes that same instance the caller holds.
            latestRangeInfo = CrosBalanceRangeInfoKT(rangeData)
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "getRanges exited with CrosBalanceRangeInfoKT", null)
            return latestRangeInfo as CrosBalanceRangeInfoKT
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - getRanges failure", null)
            // A missing service, whose force-unwrap throws NullPointerException, ends up here as
            // ServiceExecutionFailed.
            throw ServiceExecutionFailed(serviceType, e.message)
        }
    }

    private suspend fun subscribeInternal(delegate: ICrosBalanceEventsDelegateKT?): Boolean {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "subscribe called", null)
        return try {
            // Tears down the previous subscription first so its observers stop calling into the
            // replaced delegate; unsubscribe reports errors as a result value, which is ignored
            // here.
            if (crosBalanceEventsDelegate != null) {
                unsubscribe()
            }
            if (delegate != null) {
                // Assigned before the observers are registered so that any callback fired during
                // registration already finds the delegate.
                crosBalanceEventsDelegate = delegate
                val basicRemoteControlService =
                    SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService
                val crosBalance = basicRemoteControlService.crosBalance
                // Tokens are stored so unsubscribe can unregister both observers later.
                subscriptionObserverTokens[CROS_BALANCE_OBSERVER_TOKEN_KEY] =
                    crosBalance.value.register { value: Double ->
                        handleLevelChangedInternal(value)
                    }
                subscriptionObserverTokens[CROS_BALANCE_RANGE_OBSERVER_TOKEN_KEY] =
                    crosBalance.range.register { value: Range<Double>? ->
                        handleRangeChangedInternal(value)
                    }
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "subscribe exited with true", null)
                true
            } else {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "subscribe exited with false", null)
                false
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - subscribe failure", null)
            // Unlike unsubscribe, failures are thrown as ServiceSubscriptionFailed instead of
            // being returned as a Failure value.
            throw ServiceSubscriptionFailed(serviceType, e.message)
        }
    }

    /*
     * Internal delegate
     */

    private fun handleLevelChangedInternal(value: Double) {
        // Runs on SDK value callbacks; exceptions are logged and swallowed so they never propagate
        // back into the SDK.
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "handleLevelChanged called ", null)
        try {
            if (latestInfo == null) {
                latestInfo = CrosBalanceInfoKT()
            }
            // Min and max are set only when a side's data is first created, defaulting to 0.0 and
            // 1.0 if the range is unknown, and later range changes do not update them; for
            // example, a first value of 0.25 with no range gives min 0.0, max 1.0 and balance 0.25
            // on both sides.
            if (latestInfo!!.leftData == null) {
                latestInfo!!.leftData = CrosBalanceDataKT()
                latestInfo!!.leftData!!.min =
                    (SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService)
                        .crosBalance.range.value?.min ?: 0.0
                latestInfo!!.leftData!!.max =
                    (SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService)
                        .crosBalance.range.value?.max ?: 1.0
            }
            if (latestInfo!!.rightData == null) {
                latestInfo!!.rightData = CrosBalanceDataKT()
                latestInfo!!.rightData!!.min =
                    (SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService)
                        .crosBalance.range.value?.min ?: 0.0
                latestInfo!!.rightData!!.max =
                    (SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl)!! as BasicRemoteControlService)
                        .crosBalance.range.value?.max ?: 1.0
            }
            // The one SDK balance value is mirrored to both sides before the same cached object is
            // passed to the delegate.
            latestInfo?.leftData?.balance = value
            latestInfo?.rightData?.balance = value
            crosBalanceEventsDelegate?.onBalanceChanged(latestInfo)

        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - handleLevelChanged failure", null)
        }
    }

    /**
     * A null range yields a CrosBalanceRangeDataKT whose min, max and steps are all null rather
     * than keeping the previous values.
     */
    private fun handleRangeChangedInternal(newRange: Range<Double>?) {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "handleRangeChanged called ", null)
        try {
            if (latestRangeInfo == null) {
                latestRangeInfo = CrosBalanceRangeInfoKT()
            }
            // Mutates the cached instance in place, so an object previously returned by getRanges
            // reflects the new range too.
            latestRangeInfo?.balanceRange = CrosBalanceRangeDataKT(
                newRange?.min,
                newRange?.max,
                newRange?.steps
            )
            crosBalanceEventsDelegate?.onRangeChanged(latestRangeInfo)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, CrosBalanceServiceKT::class.java.name, e.message ?: "Exception - handleRangeChanged failure", null)
        }
    }

    companion object {
        /**
         * Bounds how long getInfoInternal waits for a value callback before falling back to its
         * snapshot.
         */
        private const val EXECUTION_TIMEOUT_MILLIS: Long = 4000L
        private const val CROS_BALANCE_OBSERVER_TOKEN_KEY: String = "crosBalanceObserverTokenKey"
        private const val CROS_BALANCE_RANGE_OBSERVER_TOKEN_KEY: String = "crosBalanceRangeObserverTokenKey"
    }
}
