/*
 * Decides whether the hearing system held in AppState counts as connected, and can keep a
 * background coroutine polling that decision until it holds. Arbitration results reach
 * handleArbitrationResult, which starts or cancels the poll. Each poll round calls
 * getCurrentConnectionState, which checks that the basic remote control and monitoring services
 * are activated for the connected devices and starts any that are not. When a round reports
 * CONNECTED, the poll reports a running monitoring service to AppEventArbitrator and ends. The
 * pollingJob reference in the companion is the shared state that start, stop and the job's
 * completion handler read and clear.
 */
package com.brataza.hab.galvemex.internals.manager

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.ConnectionStateKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.arbitrator.AppEventArbitrator
import com.brataza.hab.galvemex.internals.model.ArbitrationResultInternal
import com.brataza.hab.galvemex.internals.store.AppState
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.ServiceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionStateManager {

    companion object {

        /**
         * Wait between poll rounds, ten seconds, applied after a round that is not CONNECTED and
         * after a round that threw.
         */
        private const val POLLING_DELAY_MS = 10_000L

        /**
         * Current poll coroutine, or null when none is stored. Start returns early while it is
         * set, stop cancels and clears it, and the completion handler clears it when the loop
         * ends.
         */
        internal var pollingJob: Job? = null

        /**
         * Services checked in this order on every state query; each one must be activated or
         * started before the query can return CONNECTED.
         */
        private val serviceTypeForChecks = listOf(
            SdkServiceType.BasicRemoteControl,
            SdkServiceType.Monitoring
        )

        /**
         * Returns UNKNOWN when no hearing system is stored or neither side has a paired device.
         * Returns DISCONNECTED when checking or starting a service throws. Otherwise it starts any
         * listed service that is not yet activated and returns CONNECTED once those start calls
         * return, without asking isActivated again.
         */
        suspend fun getCurrentConnectionState(): ConnectionStateKT {
            GalvemexImplementationKT.externalLogger?.log(
                severity = LogSeverityKT.Debug,
                source = ConnectionStateManager::class.java.name,
                message = "getCurrentConnectionState called, connected hearing system: ${AppState.shared.connectedHearingSystem}",
                data = null
            )

            val connectedHearingSystem = AppState.shared.connectedHearingSystem ?: return ConnectionStateKT.UNKNOWN

            return try {
                // Gathers the left and right paired devices that exist; toSet drops a duplicate
                // when both sides hold equal entries, so a single shared device gives a set of
                // one.
                val connectedPairedDevices = mutableListOf<PairedDevice>().apply {
                    connectedHearingSystem.leftDevice?.pairedDevice?.let { pd -> this.add(pd) }
                    connectedHearingSystem.rightDevice?.pairedDevice?.let { pd -> this.add(pd) }
                }.toSet()

                if (connectedPairedDevices.isEmpty()) {
                    GalvemexImplementationKT.externalLogger?.log(
                        severity = LogSeverityKT.Debug,
                        source = ConnectionStateManager::class.java.name,
                        message = "getCurrentConnectionState exited with ConnectionStateKT.UNKNOWN",
                        data = null
                    )

                    return ConnectionStateKT.UNKNOWN
                }

                for (serviceType in serviceTypeForChecks) {
                    if (SdkServiceActivator.instance.isActivated(serviceType, connectedPairedDevices)) {
                        GalvemexImplementationKT.externalLogger?.log(
                            severity = LogSeverityKT.Debug,
                            source = ConnectionStateManager::class.java.name,
                            message = "Service: $serviceType needed to startup correctly activated",
                            data = null
                        )
                    } else {
                        GalvemexImplementationKT.externalLogger?.log(
                            severity = LogSeverityKT.Debug,
                            source = ConnectionStateManager::class.java.name,
                            message = "Service: $serviceType needed to startup correctly not activated. Activating it.",
                            data = null
                        )
                        // A start that throws skips the remaining services, and the call ends in
                        // the catch below with DISCONNECTED.
                        SdkServiceActivator.instance.start(serviceType, connectedPairedDevices)
                    }
                }

                GalvemexImplementationKT.externalLogger?.log(
                    severity = LogSeverityKT.Debug,
                    source = ConnectionStateManager::class.java.name,
                    message = "getCurrentConnectionState exited with ConnectionStateKT.CONNECTED",
                    data = null
                )

                ConnectionStateKT.CONNECTED
            } catch (e: Exception) {
                GalvemexImplementationKT.externalLogger?.log(
                    severity = LogSeverityKT.Error,
                    source = ConnectionStateManager::class.java.name,
                    message = e.message ?: "Exception - getCurrentConnectionState failure",
                    data = null
                )

                ConnectionStateKT.DISCONNECTED
            }
        }

        /**
         * Each flag is nullable and acts only when it is exactly true. If both are true, the poll
         * is started and then cancelled within the same call.
         */
        internal fun handleArbitrationResult(arbitrationResultInternal: ArbitrationResultInternal) {
            if (arbitrationResultInternal.canStartReconnectionPolling == true) {
                startPollingForConnection()
            }

            if (arbitrationResultInternal.mustStopReconnectionPolling == true) {
                stopPollingForConnection()
            }
        }

        private fun startPollingForConnection() {
            GalvemexImplementationKT.externalLogger?.log(
                severity = LogSeverityKT.Debug,
                source = ConnectionStateManager::class.java.name,
                message = "Starting the services needed for speed up post-connection phase. Once basic and monitoring services will be up and running, the system will be considered as paired. A polling is already active: ${pollingJob != null}",
                data = null
            )

            // When a poll is already stored, nothing beyond the log line above happens.
            if (pollingJob != null)
                return

            // Runs on Dispatchers.Default in a fresh scope tied to no lifecycle, so only a
            // CONNECTED round or stopPollingForConnection ends it.
            pollingJob = CoroutineScope(Dispatchers.Default).launch {
                while (true) {
                    try {
                        // A CONNECTED round reports Monitoring as RUNNING and leaves without
                        // waiting. For example, if the third round is the first CONNECTED one, the
                        // report comes about twenty seconds after start.
                        if (getCurrentConnectionState() == ConnectionStateKT.CONNECTED) {
                            AppEventArbitrator.arbitrate(SdkServiceType.Monitoring, ServiceState.RUNNING, null, null)
                            break
                        }
                    } catch (e: Exception) {
                        GalvemexImplementationKT.externalLogger?.log(
                            severity = LogSeverityKT.Error,
                            source = ConnectionStateManager::class.java.name,
                            message = e.message ?: "Exception - startPollingForConnection failure",
                            data = null
                        )

                        e.printStackTrace()
                    }

                    delay(POLLING_DELAY_MS)
                }
            }

            // Clears the shared reference once the loop ends by break or cancellation, so a later
            // start can launch a new poll, unless a newer poll is already stored there. A handler
            // added to an already finished job runs at once.
            pollingJob?.let { job -> job.invokeOnCompletion { if (pollingJob === job) pollingJob = null } }
        }

        private fun stopPollingForConnection() {
            GalvemexImplementationKT.externalLogger?.log(
                severity = LogSeverityKT.Debug,
                source = ConnectionStateManager::class.java.name,
                message = "stopPollingForConnection called",
                data = null
            )

            // Cancels a stored job that has not finished and clears the reference. The completion
            // handler from start then finds the reference no longer pointing at that job and
            // leaves it alone.
            if ((pollingJob?.isActive == true) || (pollingJob?.isCancelled == false)) {
                pollingJob?.cancel()
                pollingJob = null
            }
        }
    }
}
