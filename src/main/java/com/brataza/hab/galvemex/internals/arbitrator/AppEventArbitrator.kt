/*
 * Watches two signals about whether the paired devices are still reachable and turns them into
 * connection lost and resumed events for one delegate, and also judges whether a reported error
 * counts as a connection failure. All state lives in the companion object, so every caller shares
 * one observer token, one remote-control service reference, one delegate and one broadcast
 * receiver. The device-state observer and the Bluetooth receiver both read
 * AppState.shared.currentConnectionState, call the delegate, then write the opposite state back,
 * so that stored state keeps each event from firing twice in a row. arbitrate is the suspend entry
 * point that decides whether reconnection polling may start and stops all services for a
 * connection failure. Each start method has a matching stop method that releases what it
 * registered.
 */
package com.brataza.hab.galvemex.internals.arbitrator

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.delegates.AppEventDelegateKT
import com.brataza.hab.galvemex.enums.ConnectionStateKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.manager.ConnectionStateManager
import com.brataza.hab.galvemex.internals.model.ArbitrationResultInternal
import com.brataza.hab.galvemex.internals.store.AppState
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.DeviceState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class is in charge of deciding if the current connection error is enough
 * to trigger a disconnection state or not. It also observes device state and
 * Bluetooth adapter state changes to raise connection lost/resumed events.
 * */
internal class AppEventArbitrator {

    companion object {
        /**
         * Non-null means a device-state callback is registered; it keeps
         * startObservingDeviceConnectionState from registering twice and is cleared by
         * stopObservingDeviceConnectionState.
         */
        private var globalDeviceStateObserver: ObserverToken? = null
        /**
         * Reassigned on each startObservingDeviceConnectionState call, even when the observer
         * already exists, and set to null on stop without touching the registration.
         */
        private var basicRemoteControlSdkService: BasicRemoteControlService? = null
        /**
         * Receiver of lost and resumed events; a null value silences them, since each call site
         * uses a safe call.
         */
        private var appEventDelegate: AppEventDelegateKT? = null
        /**
         * Assigned only by startObservingBTAdapter; reading it before then throws, which
         * stopObservingBTAdapter catches.
         */
        private lateinit var bluetoothStateReceiver: BluetoothStateReceiver
        /**
         * True while arbitrate is running stopAll; it can be read and written from outside the
         * companion.
         */
        var isArbitratingDisconnection = false

        fun setEventDelegate(delegate: AppEventDelegateKT?) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                source = AppEventArbitrator::class.java.name,
                message = "setEventDelegate called"
            )
            // Replaces any earlier delegate; passing null stops event delivery but leaves the
            // observers registered.
            appEventDelegate = delegate
        }

        /**
         * This method returns a result telling if the current scenario
         * is a connection failure, i.e. whether reconnection polling can start.
         * */
        suspend fun arbitrate(
            forServiceType: SdkServiceType?,
            withCurrentServiceState: ServiceState?,
            optionalConfigChangeResult: AsyncResult<Unit, SMError>?,
            optionalError: SMError?
        ): ArbitrationResultInternal {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                source = AppEventArbitrator::class.java.name,
                message = "arbitrate called by service type: $forServiceType, with current state: $withCurrentServiceState, optional result: $optionalConfigChangeResult and optional error: $optionalError"
            )

            // True only for a ConnectionFailure, passed either directly or inside a failed
            // config-change result; any other error, a success, or two nulls gives false.
            // forServiceType and withCurrentServiceState are only logged and never affect the
            // decision.
            val canStartReconnectionPolling = (
                    optionalError is SMError.ConnectionFailure ||
                            (optionalConfigChangeResult is AsyncResult.Failure &&
                                    optionalConfigChangeResult.error is SMError.ConnectionFailure)
                    )

            if (!canStartReconnectionPolling) {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    source = AppEventArbitrator::class.java.name,
                    message = "arbitrate exited with ArbitrationResultInternal with canStartREconnectionPolling false"
                )
                // No services are stopped on this path.
                return ArbitrationResultInternal(canStartReconnectionPolling = false)
            }

            // While stopAll is suspended this flag stays true, so an overlapping call skips
            // stopAll but still returns true. The flag is reset only after stopAll returns
            // normally.
            // The check and set are one step, so two arbitrations at once cannot both pass.
            if (synchronized(this) { !isArbitratingDisconnection.also { isArbitratingDisconnection = true } }) {

                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    source = AppEventArbitrator::class.java.name,
                    message = "arbitrate exited with connection lost and DISCONNECTED state. Can start reconnection polling will be true."
                )

                // Suspends until stopAll returns; its Boolean result is ignored here, unlike in
                // the Bluetooth STATE_OFF handler.
                SdkServiceActivator.instance.stopAll()

                // Cleared outside the lock, so a call that arrives after this line runs stopAll
                // again.
                isArbitratingDisconnection = false
            }
            // The caller that ran stopAll and any caller that found the flag already set both get
            // true.
            return ArbitrationResultInternal(canStartReconnectionPolling = true)
        }

        fun startObservingDeviceConnectionState(pairedDevices: Set<PairedDevice>) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                source = AppEventArbitrator::class.java.name,
                message = "Start listening for device status changes"
            )

            // getService is given the type and a lambda that builds the service from
            // pairedDevices. The result is cast to the nullable service type, so a null result
            // leaves the field null and no observer is registered below.
            basicRemoteControlSdkService = SdkServiceActivator.instance.getService(SdkServiceType.BasicRemoteControl) {
                GalvemexMobile.shared.getBasicRemoteControlService(pairedDevices)
            } as BasicRemoteControlService?

            if (globalDeviceStateObserver == null) {
                // Because of the safe calls, a null service leaves the token null, so a later
                // start call will try to register again.
                globalDeviceStateObserver = basicRemoteControlSdkService?.deviceStates?.register { deviceStates ->
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Debug,
                        source = AppEventArbitrator::class.java.name,
                        message = "Device state updated: $deviceStates. Current connection state: ${AppState.shared.currentConnectionState}"
                    )

                    // Any state other than CONNECTED or DISCONNECTED ignores the update.
                    when (AppState.shared.currentConnectionState) {
                        ConnectionStateKT.CONNECTED -> {
                            // An empty map says nothing about the devices, so it is not treated as
                            // a loss.
                            if (deviceStates.isEmpty()) return@register

                            // One device that is not RUNNING is enough. For example, with two
                            // devices where only one is RUNNING, a loss is raised while the state
                            // is CONNECTED.
                            if (deviceStates.any { it.value != DeviceState.RUNNING }) {
                                GalvemexImplementationKT.externalLogger?.log(
                                    LogSeverityKT.Debug,
                                    source = AppEventArbitrator::class.java.name,
                                    message = "Some of the devices stopped running. Raising connection lost event."
                                )

                                appEventDelegate?.onConnectionLost()
                                // Switching to DISCONNECTED after notifying means later updates
                                // with stopped devices fall into the other branch and do not raise
                                // the loss again.
                                AppState.shared.updateConnectionState(ConnectionStateKT.DISCONNECTED)
                            }
                        }

                        // Like the CONNECTED branch, this one ignores an empty map.
                        ConnectionStateKT.DISCONNECTED -> {
                            // If some devices are not running yet => still waiting for the connection to resume.
                            if (deviceStates.isEmpty() || deviceStates.any { it.value != DeviceState.RUNNING }) return@register

                            GalvemexImplementationKT.externalLogger?.log(
                                LogSeverityKT.Debug,
                                source = AppEventArbitrator::class.java.name,
                                message = "All the devices are running after disconnection. Raising connection resumed event."
                            )

                            // Resumed needs every device RUNNING; if even one of two devices is
                            // still not running, the branch keeps waiting.
                            appEventDelegate?.onConnectionResumed()
                            // Back to CONNECTED, so the next device that stops running triggers a
                            // loss again.
                            AppState.shared.updateConnectionState(ConnectionStateKT.CONNECTED)
                        }
                        else -> {}
                    }
                }
            } else {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    source = AppEventArbitrator::class.java.name,
                    message = "Global device state observer already in place. Skipping"
                )
            }
        }

        /**
         * Pairs with stopObservingBTAdapter, which unregisters the receiver stored here.
         */
        fun startObservingBTAdapter(context: Context) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                source = AppEventArbitrator::class.java.name,
                message = "Start listening for Bluetooth adapter state changes"
            )

            // Each call builds a new receiver and stores it in the field that
            // stopObservingBTAdapter unregisters.
            bluetoothStateReceiver = BluetoothStateReceiver { state ->
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    source = AppEventArbitrator::class.java.name,
                    message = "Bluetooth adapter state changed: $state"
                )

                // Only STATE_OFF and STATE_ON are handled; the turning-on and turning-off
                // transitional states pass through without action.
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        // Only a CONNECTED session is torn down, so repeated off broadcasts do
                        // nothing once the state is DISCONNECTED.
                        if (AppState.shared.currentConnectionState == ConnectionStateKT.CONNECTED) {
                            appEventDelegate?.onConnectionLost()
                            AppState.shared.updateConnectionState(ConnectionStateKT.DISCONNECTED)
                            // stopAll is a suspend call and this callback is not, so it runs in a
                            // new Main-dispatcher coroutine. The event and state change above
                            // happen before any service is stopped.
                            CoroutineScope(Dispatchers.Main).launch {
                                val stopped = SdkServiceActivator.instance.stopAll()
                                if (stopped) {
                                    GalvemexImplementationKT.externalLogger?.log(
                                        LogSeverityKT.Debug,
                                        source = AppEventArbitrator::class.java.name,
                                        message = "All services stopped successfully after Bluetooth adapter turned off"
                                    )
                                } else {
                                    GalvemexImplementationKT.externalLogger?.log(
                                        LogSeverityKT.Error,
                                        source = AppEventArbitrator::class.java.name,
                                        message = "Failed to stop all services after Bluetooth adapter turned off"
                                    )
                                }
                            }
                        }
                    }

                    BluetoothAdapter.STATE_ON -> {
                        // Acts only after a disconnection; turning the adapter on while CONNECTED
                        // is ignored.
                        if (AppState.shared.currentConnectionState == ConnectionStateKT.DISCONNECTED) {
                            GalvemexImplementationKT.externalLogger?.log(
                                LogSeverityKT.Debug,
                                source = AppEventArbitrator::class.java.name,
                                message = "BT Adapter is now on. Should reconnect soon..."
                            )
                            
                            CoroutineScope(Dispatchers.Main).launch {
                                // Unlike STATE_OFF, this branch neither raises an event nor
                                // changes AppState; the device-state observer can set CONNECTED
                                // again once all devices are running.
                                ConnectionStateManager.getCurrentConnectionState()
                            }
                        }
                    }
                }
            }

            // Only ACTION_STATE_CHANGED broadcasts reach the receiver.
            val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

            // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while the
            // system Bluetooth broadcast still arrives.
            ContextCompat.registerReceiver(
                context,
                bluetoothStateReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        fun stopObservingBTAdapter(context: Context) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                source = AppEventArbitrator::class.java.name,
                message = "Stop listening for Bluetooth adapter state changes"
            )

            try {
                // Throws if this Context never registered the field's current receiver; the error
                // is logged and not rethrown.
                context.unregisterReceiver(bluetoothStateReceiver)
            } catch (e: Exception) {
                // Receiver was not created, not registered or already unregistered
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Error,
                    source = AppEventArbitrator::class.java.name,
                    message = "Error unregistering BluetoothStateReceiver: ${e.message}"
                )
            }
        }

        fun stopObservingDeviceConnectionState() {
            // The service reference is dropped first; the token, not the service, holds the
            // registration.
            basicRemoteControlSdkService = null

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                source = AppEventArbitrator::class.java.name,
                message = "Stop listening for device status changes"
            )

            // The safe call makes a second stop harmless. Clearing the token lets the next
            // startObservingDeviceConnectionState register a fresh callback.
            globalDeviceStateObserver?.unregister()
            globalDeviceStateObserver = null
        }
    }
}
