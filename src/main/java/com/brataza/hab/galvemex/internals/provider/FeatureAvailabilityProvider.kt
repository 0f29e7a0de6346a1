/*
 * Hands out one CompletableDeferred per feature that settles to whether the paired devices support
 * it, filled in by observers on the SDK's monitoring, configuration and remote control services.
 * Callers go through isSupported: on the first request for each of the four native service types
 * it fetches that service through SdkServiceActivator, registers its observers and keeps their
 * tokens, and later requests only return the stored deferred. Each observer completes its
 * feature's deferred on the first report, and on any later report it puts a new, already completed
 * deferred into the shared map, so only callers that ask again see the new value. A few features
 * are settled with fixed values when their group registers. Disposal unregisters every observer
 * and rebuilds the map and request flags, so the next isSupported registers from scratch.
 */
package com.brataza.hab.galvemex.internals.provider

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.service.CrosBalanceServiceKT
import com.brataza.hab.galvemex.service.StreamingVolumeServiceKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.configuration.ConfigurationService
import com.galvemex.mobilesdk.services.monitoring.MonitoringService
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * It provides information regarding the availability of a feature associating a completable deferred to every Service.
 * It internally lazy register the availability checks at the first isSupport call for each service.
 */
class FeatureAvailabilityProvider private constructor() {

    /**
     * Records, per native service type, whether its observers have been registered. All four keys
     * start false, so the == false checks in isSupported pass once per type until disposal resets
     * them.
     */
    private val hasBeenRequested: MutableMap<SdkServiceType, Boolean> = mutableMapOf()
    /**
     * Holds the token of every observer registration, so disposal can unregister each one.
     */
    private val registeredObservers: MutableList<ObserverToken> = mutableListOf()

    /**
     * All observers write to this shared map, which starts with 15 pending entries. When a later
     * report arrives, the entry is replaced rather than completed again, and disposal replaces the
     * whole map. A deferred that a caller took earlier can therefore hold an older value.
     */
    var supportedServicesFutures: MutableMap<ServiceTypeKT, CompletableDeferred<Boolean?>> = mutableMapOf()

    // kept to re-read the remote control availability snapshot values
    private var basicRemoteControlSdkService: BasicRemoteControlService? = null

    companion object {

        /**
         * Sets how long to wait, in milliseconds, before re-reading volume availability after a
         * false report.
         */
        private const val VOLUME_DEBOUNCE_MS: Long = 2500L

        private var sharedInstance: FeatureAvailabilityProvider? = null

        /**
         * Creates the provider on first access and returns that same instance on every later
         * access. Disposal resets its state but keeps the instance.
         */
        val instance: FeatureAvailabilityProvider
            get() {
                if (sharedInstance == null) {
                    sharedInstance = FeatureAvailabilityProvider()
                }

                return sharedInstance!!
            }
    }

    /**
     * Every feature needs its pending entry before the first isSupported call, because the lookups
     * there use !!.
     */
    init {
        initCompletableDeferred()
    }

    /**
     * Seeds a pending deferred for each of the 15 features and marks all four native types as not
     * yet requested. It runs from init, and again during disposal after the map has been replaced.
     */
    private fun initCompletableDeferred() {
        supportedServicesFutures[ServiceTypeKT.Battery] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.Volume] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.CrosBalance] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.Program] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.CustomProgram] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.Usage] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.Equalizer] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.CallControl] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.TapControl] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.DoubleTapControl] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.SpeechOptimization] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.AdvancedSpeechOptimization] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.Directionality] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.StreamingReader] = CompletableDeferred()
        supportedServicesFutures[ServiceTypeKT.StreamingVolume] = CompletableDeferred()

        hasBeenRequested[SdkServiceType.Monitoring] = false
        hasBeenRequested[SdkServiceType.BasicRemoteControl] = false
        hasBeenRequested[SdkServiceType.Configuration] = false
        hasBeenRequested[SdkServiceType.AdvancedRemoteControl] = false
    }

    /**
     * Passes on the service's nativeServiceUsed and serviceType, so the service's own declaration
     * decides which observer group gets registered.
     */
    fun isSupported(service: ServiceBaseKT, pairedDevices: Set<PairedDevice>): CompletableDeferred<Boolean?> {
        return isSupported(service.nativeServiceUsed, service.serviceType, pairedDevices)
    }

    /**
     * The native type only chooses which observer group to register. The returned deferred is
     * looked up by specificService alone, so it settles only once the group that owns that feature
     * has registered. The pairedDevices from the first request for a type are captured by that
     * group's observers and used in every later evaluation.
     */
    fun isSupported(nativeServiceTypeKT: SdkServiceType, specificService: ServiceTypeKT, pairedDevices: Set<PairedDevice>): CompletableDeferred<Boolean?> {
        when (nativeServiceTypeKT) {
            SdkServiceType.Monitoring -> {
                // The flag is set only after registration returns, so if registration throws, the
                // next request for this type tries again.
                if (hasBeenRequested[SdkServiceType.Monitoring] == false) {
                    registerMonitoringFeaturesStateObservers(pairedDevices)
                    hasBeenRequested[SdkServiceType.Monitoring] = true
                }
                // Throws NullPointerException when specificService has no entry in the map.
                return supportedServicesFutures[specificService]!!
            }

            SdkServiceType.BasicRemoteControl -> {
                if (hasBeenRequested[SdkServiceType.BasicRemoteControl] == false) {
                    registerBasicControlFeatureStatesObservers(pairedDevices)
                    hasBeenRequested[SdkServiceType.BasicRemoteControl] = true
                }
                return supportedServicesFutures[specificService]!!
            }

            SdkServiceType.Configuration -> {
                if (hasBeenRequested[SdkServiceType.Configuration] == false) {
                    registerConfigurationFeatureStatesObservers(pairedDevices)
                    hasBeenRequested[SdkServiceType.Configuration] = true
                }
                return supportedServicesFutures[specificService]!!
            }

            SdkServiceType.AdvancedRemoteControl -> {
                if (hasBeenRequested[SdkServiceType.AdvancedRemoteControl] == false) {
                    registerAdvancedControlFeatureStatesObservers(pairedDevices)
                    hasBeenRequested[SdkServiceType.AdvancedRemoteControl] = true
                }
                return supportedServicesFutures[specificService]!!
            }

            else -> {
                // For any other native type, it logs the request and returns a deferred that
                // already holds null, so awaiting it returns at once.
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "isSupport requested for $nativeServiceTypeKT that's not included in the expected availability checks", null)
                return CompletableDeferred(null)
            }
        }
    }

    private fun registerMonitoringFeaturesStateObservers(pairedDevices: Set<PairedDevice>) {
        // The lambda builds the service from the SDK for these paired devices, and
        // SdkServiceActivator decides whether to call it. The non-null cast throws if the result
        // is null or not a MonitoringService.
        val monitoringService: MonitoringService =
            SdkServiceActivator.instance.getService(SdkServiceType.Monitoring) { GalvemexMobile.shared.getMonitoringService(pairedDevices) } as MonitoringService
        val batteryObserverToken = monitoringService.batteryStateDeviceFeature.featureStates.register { value ->
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Info, this::class.java.name, "battery feature state observer called with states: $value", null)
            // complete returns false when the deferred is already done. In that case the map entry
            // is swapped for a new deferred completed with the re-evaluated value, and the first
            // result is never overwritten in place.
            if (supportedServicesFutures[ServiceTypeKT.Battery]!!.complete(ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value)) == false) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "Battery feature state observer called again. Old completed value is ${supportedServicesFutures[ServiceTypeKT.Battery]}, newly arrived value is: ${ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value)}", null)
                supportedServicesFutures[ServiceTypeKT.Battery] = updateCompletableDeferred(ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value))
            }
        }

        val usageObserverToken = monitoringService.wearingTime.featureStates.register { value ->
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Info, this::class.java.name, "usage feature state observer called with states: $value", null)
            // Uses the same first-report and later-report handling as battery, applied to the
            // wearing time feature states.
            if (supportedServicesFutures[ServiceTypeKT.Usage]!!.complete(ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value)) == false) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "Usage feature state observer called again. Old completed value is ${supportedServicesFutures[ServiceTypeKT.Usage]}, newly arrived value is: ${ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value)}", null)
                supportedServicesFutures[ServiceTypeKT.Usage] = updateCompletableDeferred(ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value))
            }
        }

        registeredObservers.addAll(listOf(batteryObserverToken, usageObserverToken))
    }

    private fun registerBasicControlFeatureStatesObservers(pairedDevices: Set<PairedDevice>) {
        // Stored in the field so the debounce coroutine can re-read the volume snapshot and
        // disposal can stop it. The nullable cast lets a missing service through. The three
        // observers below are then skipped, and Volume, StreamingVolume and CrosBalance stay
        // pending.
        basicRemoteControlSdkService = SdkServiceActivator.instance.getService(SdkServiceType.BasicRemoteControl) {
            GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices)
        } as BasicRemoteControlService?

        var debounceJob: Job? = null

        // Observe the volume availability; a false value is re-read after a short debounce
        // to make sure it is the correct one.
        val volumeObserverToken = basicRemoteControlSdkService?.vcVolume?.available?.let { observable ->
            observable.register { value ->
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "isSupported evaluation completed with $value", null)
                // Example: a false report followed by true within 2500 ms. The true branch cancels
                // the pending job and completes Volume with true, so the false is never applied. A
                // lone false settles only after the delay, with whatever the snapshot holds at
                // that point.
                if (value == false) {
                    // Inner debounce for false values (just to be sure)
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "debouncing observable to ensure that the value is the correct one.", null)
                    // Each new false restarts the wait, so a burst of false reports leads to a
                    // single re-read 2500 ms after the last one. debounceJob is local to this
                    // registration and shared by every call of this observer.
                    debounceJob?.cancel()
                    // Launches on a new scope on Dispatchers.Default, so the completion runs away
                    // from the observer's callback. The job is tracked only through debounceJob.
                    debounceJob = CoroutineScope(Dispatchers.Default).launch {
                        delay(VOLUME_DEBOUNCE_MS)
                        // Looks up the entry after the delay, so it picks up any deferred swapped
                        // in while waiting.
                        val volumeDeferred = supportedServicesFutures[ServiceTypeKT.Volume]!!
                        // The re-read takes the observable's current snapshot, not the value that
                        // started the debounce. If the provider has been disposed in the meantime,
                        // nothing is completed.
                        val recheckedValue = basicRemoteControlSdkService?.vcVolume?.available?.value ?: return@launch
                        // If Volume is already settled, a new completed deferred carrying the
                        // re-read value takes its place, as the other observers do.
                        if (!volumeDeferred.complete(recheckedValue)) {
                            supportedServicesFutures[ServiceTypeKT.Volume] = updateCompletableDeferred(recheckedValue)
                        }
                    }
                } else {
                    // A true report takes effect at once, and any pending false re-read is
                    // cancelled before Volume completes.
                    debounceJob?.cancel()// Cancel pending debounce if state is true
                    if (supportedServicesFutures[ServiceTypeKT.Volume]!!.complete(true) == false) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "Volume feature state observer called again. Old completed value is ${supportedServicesFutures[ServiceTypeKT.Volume]}, newly arrived value is: $value", null)
                        supportedServicesFutures[ServiceTypeKT.Volume] = updateCompletableDeferred(true)
                    }
                }
            }
        }
        // Only a token from an actual registration is stored.
        volumeObserverToken?.let { registeredObservers.add(it) }

        // Program control is always reported as supported
        supportedServicesFutures[ServiceTypeKT.Program]!!.complete(true)

        // StreamingVolume follows the ambient balance availability directly, with no debounce. A
        // later report swaps in a new completed deferred.
        val streamingVolumeObserverToken = basicRemoteControlSdkService?.ambientBalance?.available?.let { observable ->
            observable.register { value ->
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, StreamingVolumeServiceKT::class.java.name, "isSupported exited with $value", null)
                if (supportedServicesFutures[ServiceTypeKT.StreamingVolume]!!.complete(value) == false) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "StreamingVolume feature state observer called again. Old completed value is ${supportedServicesFutures[ServiceTypeKT.StreamingVolume]}, newly arrived value is: $value", null)
                    supportedServicesFutures[ServiceTypeKT.StreamingVolume] = updateCompletableDeferred(value)
                }
            }
        }
        streamingVolumeObserverToken?.let { registeredObservers.add(it) }

        // CrosBalance follows the cross balance availability in the same way.
        val crosBalanceObserverToken = basicRemoteControlSdkService?.crosBalance?.available?.let { observable ->
            observable.register { value ->
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, CrosBalanceServiceKT::class.java.name, "isSupported exited with $value", null)
                if (supportedServicesFutures[ServiceTypeKT.CrosBalance]!!.complete(value) == false) {
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "CrosBalanceService feature state observer called again. Old completed value is ${supportedServicesFutures[ServiceTypeKT.CrosBalance]}, newly arrived value is: $value", null)
                    supportedServicesFutures[ServiceTypeKT.CrosBalance] = updateCompletableDeferred(value)
                }
            }
        }
        crosBalanceObserverToken?.let { registeredObservers.add(it) }
        // StreamingReader is settled as supported whenever basic control registers, even if the
        // service was not found.
        supportedServicesFutures[ServiceTypeKT.StreamingReader]!!.complete(true)
    }

    private fun registerConfigurationFeatureStatesObservers(pairedDevices: Set<PairedDevice>) {
        // Unlike the basic control path, this cast is non-null, so a missing configuration service
        // throws here before any observer is registered.
        val configurationService = SdkServiceActivator.instance.getService(SdkServiceType.Configuration) {
            GalvemexMobile.shared.getConfigurationService(pairedDevices)
        } as ConfigurationService
        val callControlObserverToken = configurationService.acceptEndCallOrAcceptStream.featureStates.register { value ->
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "CallControl feature state observed called with states: $value", null)
            // Evaluates the per-device call control states against the paired devices, with the
            // same first-report and later-report handling.
            if (supportedServicesFutures[ServiceTypeKT.CallControl]!!.complete(ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value)) == false) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "CallControl feature state observer called again. Old completed value is ${supportedServicesFutures[ServiceTypeKT.CallControl]}, newly arrived value is: ${ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value)}", null)
                supportedServicesFutures[ServiceTypeKT.CallControl] = updateCompletableDeferred(ServiceBaseKT.evaluateDeviceFeatureSupported(pairedDevices, value))
            }
        }
        // Tap control is reported as not supported
        supportedServicesFutures[ServiceTypeKT.TapControl]!!.complete(false)

        val doubleTapControlObserverToken = configurationService.doubleTapActionFeature.featureState.register { value ->
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Info, this::class.java.name, "double tap state observer called with states: $value", null)
            // Double tap reads featureState and goes through evaluateFeatureSupported instead of
            // evaluateDeviceFeatureSupported.
            if (supportedServicesFutures[ServiceTypeKT.DoubleTapControl]!!.complete(ServiceBaseKT.evaluateFeatureSupported(pairedDevices, value)) == false) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Warning, this::class.java.name, "Double tap feature state observer called again. Old completed value is ${supportedServicesFutures[ServiceTypeKT.DoubleTapControl]!!}, newly arrived value is: ${ServiceBaseKT.evaluateFeatureSupported(pairedDevices, value)}", null)
                supportedServicesFutures[ServiceTypeKT.DoubleTapControl] = updateCompletableDeferred(ServiceBaseKT.evaluateFeatureSupported(pairedDevices, value))
            }
        }

        registeredObservers.addAll(listOf(callControlObserverToken, doubleTapControlObserverToken))
    }

    private fun registerAdvancedControlFeatureStatesObservers(pairedDevices: Set<PairedDevice>) {
        // Fetches the same BasicRemoteControl service type as the basic control path and
        // overwrites the shared field. Whichever registration runs last provides the service that
        // the volume re-read and the snapshot log below use.
        basicRemoteControlSdkService = SdkServiceActivator.instance.getService(SdkServiceType.BasicRemoteControl) { GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices) } as BasicRemoteControlService?
        val advancedObserverToken = basicRemoteControlSdkService?.advancedRemoteControlServiceAvailable?.let { observable ->
            observable.register { value ->
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Info, this::class.java.name, "advancedRemoteControlServiceAvailable feature state observer called with states: $value", null)
                // A false report only adds a log line with the current snapshot. Unlike volume, it
                // is not debounced.
                if (value == false)
                    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Info, this::class.java.name, "advancedRemoteControlServiceAvailable feature state observer called with states: false and snapshot value: ${basicRemoteControlSdkService?.advancedRemoteControlServiceAvailable?.value}", null)

                // One availability value drives five features, and only the result of completing
                // Equalizer is checked. Example: a first report of false settles all five with
                // false. A second report of true then finds Equalizer already done, so all five
                // entries are replaced with deferreds holding true.
                val equalizerCompleted = supportedServicesFutures[ServiceTypeKT.Equalizer]!!.complete(value)
                supportedServicesFutures[ServiceTypeKT.CustomProgram]!!.complete(value)
                supportedServicesFutures[ServiceTypeKT.SpeechOptimization]!!.complete(value)
                supportedServicesFutures[ServiceTypeKT.AdvancedSpeechOptimization]!!.complete(value)
                supportedServicesFutures[ServiceTypeKT.Directionality]!!.complete(value)
                if (!equalizerCompleted) {
                    GalvemexImplementationKT.externalLogger?.log(
                        severity = LogSeverityKT.Warning,
                        source = this::class.java.name,
                        message = "advancedRemoteControlServiceAvailable ( Equalizer + Custom Program) feature state observer called again.\n" +
                                "Old Equalizer completed value is ${supportedServicesFutures[ServiceTypeKT.Equalizer]}, newly arrived value is: $value.\n" +
                                "Old Custom program completed value is ${supportedServicesFutures[ServiceTypeKT.CustomProgram]}, newly arrived value is: $value, ",
                        data = null
                    )
                    supportedServicesFutures[ServiceTypeKT.SpeechOptimization] = updateCompletableDeferred(value)
                    supportedServicesFutures[ServiceTypeKT.AdvancedSpeechOptimization] = updateCompletableDeferred(value)
                    supportedServicesFutures[ServiceTypeKT.Directionality] = updateCompletableDeferred(value)
                    supportedServicesFutures[ServiceTypeKT.CustomProgram] = updateCompletableDeferred(value)
                    supportedServicesFutures[ServiceTypeKT.Equalizer] = updateCompletableDeferred(value)
                }
            }
        }
        advancedObserverToken?.let { registeredObservers.add(it) }
    }

    /**
     * Builds a deferred that is already complete, used to replace an entry that an earlier report
     * settled.
     */
    private fun updateCompletableDeferred(newValue: Boolean?): CompletableDeferred<Boolean?> {
        val deferred = CompletableDeferred<Boolean?>()
        deferred.complete(newValue)
        return deferred
    }

    /**
     * Returns a deferred that completes with true only when both inputs complete with true. A null
     * or false from either input gives false. Each input's handler checks both inputs, so
     * whichever finishes second completes the result. If both handlers see both inputs done, the
     * second complete call has no effect.
     */
    private fun combineDeferreds(deferred1: CompletableDeferred<Boolean?>, deferred2: CompletableDeferred<Boolean?>): CompletableDeferred<Boolean> {
        var resultDeferred = CompletableDeferred<Boolean>()

        deferred1.invokeOnCompletion {
            if (deferred1.isCompleted && deferred2.isCompleted) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "Both tap's control completable defferred completed ", null)
                resultDeferred.complete(deferred1.getCompleted() == true && deferred2.getCompleted() == true)
            }
        }
        deferred2.invokeOnCompletion {
            if (deferred1.isCompleted && deferred2.isCompleted) {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "Both tap's control completable defferred completed ", null)
                resultDeferred.complete(deferred1.getCompleted() == true && deferred2.getCompleted() == true)
            }
        }
        return resultDeferred
    }

    /**
     * Resets the provider to its starting state while keeping the singleton.
     */
    internal fun disposeFeatureAvailabilityProvider() {
        // Cleared first, so a debounce coroutine that is still waiting finds no service and
        // returns without completing anything.
        this.basicRemoteControlSdkService = null

        // Unregisters every stored token, so no observer writes into the new map.
        ArrayList(registeredObservers).forEach {
            it.unregister()
        }
        registeredObservers.clear()
        // Creates a new map instead of clearing the old one. Deferreds handed out before disposal
        // keep whatever state they had, and new requests get fresh pending ones.
        supportedServicesFutures = mutableMapOf()
        // Also sets every request flag back to false, so the next isSupported call for a type
        // registers its observers again.
        initCompletableDeferred()
    }
}
