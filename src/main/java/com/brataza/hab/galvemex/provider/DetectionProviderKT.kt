/*
 * Runs a hearing-device scan on the SDK discovery service and reports results to a delegate. Each
 * appear or disappear event updates a running device list, rebuilds every hearing system from that
 * list, pushes the list to AppState and passes partial results to the delegate. detectInstruments
 * starts the service only when it is stopped and ties the shared stop action to the cancellation
 * token. stopDiscovery runs that same action and suspends until the stop's deferred completes.
 */
package com.brataza.hab.galvemex.provider

import android.util.Log

import com.brataza.hab.galvemex.delegates.DetectionDelegateKT
import com.brataza.hab.galvemex.enums.ServiceStateKT
import com.brataza.hab.galvemex.internals.store.AppState
import com.brataza.hab.galvemex.utils.CancellationTokenKT
import com.brataza.hab.galvemex.xfm.GalvemexModelXform
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.SMException
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.discovery.DiscoveredDevice
import com.galvemex.mobilesdk.services.discovery.DiscoveryEvent
import com.galvemex.mobilesdk.services.discovery.DiscoveryService
import com.galvemex.mobilesdk.services.common.AsyncResult

import kotlinx.coroutines.CompletableDeferred

class DetectionProviderKT @Throws(SMException::class) constructor() {

    private var discoveryService: DiscoveryService
    /**
     * Holds the devices seen since the last fresh start and is cleared only when detectInstruments
     * starts a stopped service.
     */
    private val discoveredDevices = ArrayList<DiscoveredDevice>()
    private var detectionDelegate: DetectionDelegateKT? = null
    private var stopDetectionResult: CompletableDeferred<Exception?> = CompletableDeferred()

    /**
     * Kotlin runs initializers in declaration order, so this block runs before the token below
     * registers its observer on discoveryService.
     */
    init {
        discoveryService = GalvemexMobile.shared.discoveryService
    }

    /**
     * The observer is registered once per instance and unregistered after the first successful
     * stop, so no later state change on this instance is logged.
     */
    private val discoveryServiceStateToken: ObserverToken =
        discoveryService.state.register { state: ServiceState ->
            when (state) {
                ServiceState.STOPPED -> {
                    Log.d(TAG, "DiscoveryService is stopped")
                }

                ServiceState.STARTING -> {
                    Log.d(TAG, "DiscoveryService is starting")
                }
                ServiceState.RUNNING -> {
                    Log.d(TAG, "DiscoveryService is running")
                }
                ServiceState.STOPPING -> {
                    Log.d(TAG, "DiscoveryService is stopping")
                }
                else -> {
                    Log.w(TAG, "DiscoveryService is in unknown state")
                }
            }
        }

    // Stops the discovery service if it is running; stopDetectionResult completes with the stop error, if any
    private val detectionStopAction: () -> Any? = {
        // The stop callback completes this stop's own deferred, even if a later stop has replaced
        // the field by then.
        val stopResult = CompletableDeferred<Exception?>()
        stopDetectionResult = stopResult

        if (getDiscoveryServiceState() == ServiceStateKT.RUNNING || getDiscoveryServiceState() == ServiceStateKT.STARTING) {
            discoveryService.stop { result ->
                when (result) {
                    is AsyncResult.Success -> {
                        Log.d(TAG, "DiscoveryService stop operation completed")
                        stopResult.complete(null)
                        discoveryServiceStateToken.unregister()

                        // Only a successful stop reaches the delegate; a failed stop only
                        // completes the deferred with its error, and a no-op stop does neither.
                        detectionDelegate?.onDetectionCompleted()
                    }
                    is AsyncResult.Failure -> {
                        Log.d(
                            TAG,
                            "DiscoveryService stop operation failed: " + result.error.description
                        )
                        stopResult.complete(Exception(result.error.description))
                    }
                }
            }
        } else {
            // STOPPING also lands here, so stop does nothing unless the service is STARTING or
            // RUNNING.
            Log.v(TAG, "DiscoveryService is not running. No-OP.")
            stopResult.complete(null)
        }

    }

    /**
     * The when has no else branch, so it compiles only because these four cases cover
     * ServiceState.
     */
    fun getDiscoveryServiceState(): ServiceStateKT {
        return when (discoveryService.state.value) {
            ServiceState.STOPPED -> ServiceStateKT.STOPPED
            ServiceState.STOPPING -> ServiceStateKT.STOPPING
            ServiceState.STARTING -> ServiceStateKT.STARTING
            ServiceState.RUNNING -> ServiceStateKT.RUNNING
        }
    }

    @Throws(SMException::class)
    fun detectInstruments(
        delegate: DetectionDelegateKT,
        cancellationTokenKT: CancellationTokenKT
    ) {
        // A new deferred is made per detection, so a stopDiscovery call after this one never sees
        // an earlier run's result.
        stopDetectionResult = CompletableDeferred()
        detectionDelegate = delegate

        // Each call adds another stop action to the token, and cancelling it stops the service
        // through the same path as stopDiscovery.
        cancellationTokenKT.register { detectionStopAction() }

        // A disposed service is replaced with the shared one before its state is read.
        if (discoveryService.disposed) {
            discoveryService = GalvemexMobile.shared.discoveryService
        }
        // Events go to the latest delegate. If the service is already running, the devices seen so
        // far are kept and the new delegate receives the next events.
        if (getDiscoveryServiceState() == ServiceStateKT.STOPPED) {
            discoveredDevices.clear()
            discoveryService.start(
                { event ->
                    if (event is DiscoveryEvent.DeviceDisappeared) {
                        handleDeviceDisappeared(event.device, detectionDelegate ?: delegate)
                    } else if (event is DiscoveryEvent.DeviceDiscovered) {
                        handleDeviceDiscovered(event.device, detectionDelegate ?: delegate)
                    } else if (event is DiscoveryEvent.DeviceButtonPressed) {
                        Log.d(TAG, "Device button pressed: " + event.device.toString())
                    }
                },
                { result ->
                    when (result) {
                        is AsyncResult.Success -> {
                            Log.d(
                                TAG,
                                "DiscoveryService start operation started"
                            )
                        }
                        is AsyncResult.Failure -> {
                            Log.d(
                                TAG,
                                "DiscoveryService start operation failed: " + result.error.description
                            )
                            // A start failure goes to the delegate passed in this call, not to
                            // detectionDelegate.
                            delegate.onDetectionException(Exception(result.error.description))
                        }
                    }
                },
            )
        } else {
            // This branch covers STARTING, RUNNING and STOPPING, so a call made while the service
            // is stopping starts nothing.
            Log.w(
                TAG,
                "DiscoveryService is already running. Will return the old running result."
            )
        }
    }

    /**
     * If the service was not starting or running, the deferred is already complete and this
     * returns at once; otherwise it waits for the stop callback.
     */
    suspend fun stopDiscovery() {
        detectionStopAction()
        stopDetectionResult.await()
    }

    private fun handleDeviceDisappeared(
        device: DiscoveredDevice,
        delegate: DetectionDelegateKT
    ) {
        // ArrayList.remove drops only the first equal entry and does nothing if the device is
        // absent.
        discoveredDevices.remove(device)

        try {
            // Systems are rebuilt from the whole remaining list, so a device whose partner
            // vanished appears in a different grouping.
            val hearingSystems =
                GalvemexModelXform.fromDiscoveredDevicesToHearingSystemKTs(discoveredDevices)

            AppState.shared.updateDiscoveredDevices(discoveredDevices)

            val removedDevicePayload = GalvemexModelXform
                .fromDiscoveredDeviceToHearingDeviceKT(device)

            delegate.onDetectionPartialResult(
                ArrayList(hearingSystems),
                null,
                removedDevicePayload
            )
        } catch (e: Exception) {
            // Failures in conversion, the AppState update or the delegate's own callback all end
            // here, and the device stays removed either way.
            delegate.onDetectionException(e)
        }
    }

    private fun handleDeviceDiscovered(device: DiscoveredDevice, delegate: DetectionDelegateKT) {
        // There is no duplicate check, so two discovery events for an equal device leave two
        // entries, and one disappear event then removes only one of them.
        discoveredDevices.add(device)

        try {
            val hearingSystems =
                GalvemexModelXform.fromDiscoveredDevicesToHearingSystemKTs(discoveredDevices)

            AppState.shared.updateDiscoveredDevices(discoveredDevices)

            val newDevicePayload = GalvemexModelXform
                .fromDiscoveredDeviceToHearingDeviceKT(device)

            // The new device goes in the second slot and null in the third, the reverse of the
            // disappear case.
            delegate.onDetectionPartialResult(
                ArrayList(hearingSystems),
                newDevicePayload,
                null
            )
        } catch (e: Exception) {
            delegate.onDetectionException(e)
        }
    }

    companion object {
        private const val TAG = "DetectionProviderKT"
    }
}
