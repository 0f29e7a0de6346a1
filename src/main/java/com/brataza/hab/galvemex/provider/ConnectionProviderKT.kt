/*
 * Pairs, restores, reconnects, disconnects and forgets a hearing system through the SDK pairing
 * service, and wraps its callback-based calls as suspend functions that return
 * SuspendableResultKT. connectInstrument keeps only the discovered devices whose serials match the
 * requested system and starts pairing. It then completes the field pairingCompletableResult from
 * the pairing callbacks, which read that field when they run. forgetHearingSystem replaces that
 * field and tears down services before removing paired devices. pairedHearingSystemKT is shared
 * state: it is set after a full pairing or a CONNECTED persisted reconnect, and cleared only when
 * forgetting succeeds. Connection state changes are written to AppState.shared.
 */
package com.brataza.hab.galvemex.provider

import com.brataza.hab.galvemex.internals.extensions.matchPairedDevices
import android.content.Context
import android.util.Log
import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.delegates.IConnectionProgressDelegateKT
import com.brataza.hab.galvemex.enums.ConnectionProgressStateKT
import com.brataza.hab.galvemex.enums.ConnectionStateKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.exceptions.pairing.ConnectionFailed
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.arbitrator.AppEventArbitrator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions.Companion.matchPairedDevices
import com.brataza.hab.galvemex.internals.extensions.withResultTimeout
import com.brataza.hab.galvemex.internals.manager.ConnectionStateManager
import com.brataza.hab.galvemex.internals.model.HearingDeviceInternal
import com.brataza.hab.galvemex.internals.model.HearingSystemInternal
import com.brataza.hab.galvemex.internals.provider.FeatureAvailabilityProvider
import com.brataza.hab.galvemex.internals.store.AppState
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.brataza.hab.galvemex.xfm.GalvemexModelXform
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.discovery.DiscoveredDevice
import com.galvemex.mobilesdk.services.pairing.PairingService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This class is responsible for pairing and restoring the hearing system
class ConnectionProviderKT(val context: Context) {

  //region fields

  private var pairedHearingSystemKT: HearingSystemKT? = null

  /**
   * Shared SDK pairing service. Every method reads its state or pairedDevices values, so they all
   * see the same live SDK state.
   */
  private val pairingService = GalvemexMobile.shared.pairingService

  /** Deferred result of the current pairing, completed on success, failure or start error */
  private var pairingCompletableResult = CompletableDeferred<SuspendableResultKT<HearingSystemKT>>()

  //endregion

  //region resources

  private val pairingServiceStateToken: ObserverToken = pairingService.state.register { state ->
    when(state) {
      // This observer only logs transitions. No field or result of this class depends on it.
      ServiceState.STOPPED -> Log.d(TAG, "PairingService is stopped")
      ServiceState.STARTING -> Log.d(TAG, "PairingService is starting")
      ServiceState.RUNNING -> Log.d(TAG, "PairingService is running")
      ServiceState.STOPPING -> Log.d(TAG, "PairingService is stopping")
      else -> Log.w(TAG, "PairingService is in unknown state")
    }
  }

  //endregion

  //region Public functionalities

  /**
   * Restores the hearing system from the devices already paired in the past and marks it as paired.
   */
   suspend fun getPersistedHearingSystem(): SuspendableResultKT<HearingSystemKT?> {
    // This deferred is completed exactly once inside the withContext block, before the await
    // below, so the await returns at once.
    val completableResult = CompletableDeferred<SuspendableResultKT<HearingSystemKT?>>()

    // The caller suspends until this block finishes on the Default dispatcher.
    withContext(Dispatchers.Default) {
      try {
        // A snapshot list is taken, so the two side searches and the conversion below all work on
        // the same set of devices.
        val pairedDevices = pairingService.pairedDevices.value.toList()
        // Takes the first paired device per side and ignores any later ones. discoveredDevice is
        // null because nothing was discovered in this flow. Example: with only a left device
        // paired, the right side is null.
        val internalHearingSystem = HearingSystemInternal(
          pairedDevices.firstOrNull { device -> device.side == Side.LEFT }
            ?.let { pairedDevice -> HearingDeviceInternal(discoveredDevice = null, pairedDevice = pairedDevice)},
          pairedDevices.firstOrNull { device -> device.side == Side.RIGHT }
            ?.let { pairedDevice -> HearingDeviceInternal(discoveredDevice = null, pairedDevice = pairedDevice)})
        // AppState is updated and marked PAIRED before the conversion, even when no device is
        // paired and both sides are null.
        AppState.shared.updateConnectedHearingSystem(internalHearingSystem)
        AppState.shared.updateConnectionState(ConnectionStateKT.PAIRED)

        // A null conversion is returned as Success(null), meaning nothing to restore. Only a
        // thrown exception yields a Failure.
        val hearingSystemKT = GalvemexModelXform.fromPairedDevicesToHearingSystemKT(pairedDevices)
        if (hearingSystemKT != null) {
          completableResult.complete(SuspendableResultKT.Success(hearingSystemKT))
        } else {
          completableResult.complete(SuspendableResultKT.Success(null))
        }
      } catch (ex: Exception) {
        completableResult.complete(SuspendableResultKT.Failure(ex))
      }
    }
    return completableResult.await()
  }

  /**
   * Stops all services, then the pairing service if it is still running. On success it tears down
   * feature availability and the observers. On any exception it reports Failure and sets the state
   * to UNKNOWN.
   */
  suspend fun disconnectInstrument(): SuspendableResultKT<Boolean?> {
    val deferred = CompletableDeferred<SuspendableResultKT<Boolean?>>()
    try {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Going to stop all the services", null)
      val allServicesStopped = SdkServiceActivator.instance.stopAll()
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "All services are now stopped: $allServicesStopped", null)
      // The boolean from stopAll is only logged. Success here depends only on no exception being
      // thrown, so both branches complete with Success(true).
      if (pairingService.state.value != ServiceState.STOPPED) {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Pairing service was not stopped (${pairingService.state.value}). Stopping it too...", null)
        pairingService.stop()
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Pairing service stopped. Hearing system successfully disconnected.", null)
        deferred.complete(SuspendableResultKT.Success(true))
      } else {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Hearing system successfully disconnected.", null)
        deferred.complete(SuspendableResultKT.Success(true))
      }
    } catch (error: Exception) {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, SdkServiceActivator::class.java.name, "Error while disconnecting system: $error. Disconnection will be considered as failed.", null)
      deferred.complete(SuspendableResultKT.Failure(error))
    }
    val disconnectResult = deferred.await()
    // Teardown and the DISCONNECTED state happen only after a successful stop. On failure the
    // observers stay registered.
    if(disconnectResult is SuspendableResultKT.Success) {
      FeatureAvailabilityProvider.instance.disposeFeatureAvailabilityProvider()
      AppState.shared.updateConnectionState(ConnectionStateKT.DISCONNECTED)
      AppEventArbitrator.stopObservingDeviceConnectionState()
      AppEventArbitrator.stopObservingBTAdapter(context)
    } else {
      // A failed disconnect leaves the connection state as UNKNOWN rather than guessing CONNECTED
      // or DISCONNECTED.
      AppState.shared.updateConnectionState(ConnectionStateKT.UNKNOWN)
    }
    return disconnectResult
  }

  /**
   * This method will start pairing with galvemex device
   */
  suspend fun connectInstrument(hearingSystemKT: HearingSystemKT, progressDelegate: IConnectionProgressDelegateKT?): SuspendableResultKT<HearingSystemKT> {
    // Each connect answers through its own result, not an earlier connect's.
    pairingCompletableResult = CompletableDeferred()
    // Connect to hearing device to create an paired hearing system via SDK pairing service
    // Wait (bounded by the timeout) for the pairing service to report the stopped state
    withResultTimeout<Boolean>(10000L) { result ->
      val observerToken: ObserverToken = pairingService.state.register {
        // Identity comparison on an enum constant behaves the same as equality.
        if (it === ServiceState.STOPPED) {
          result.complete(true)
        }
      }

      // Unregisters the state observer once the wait result completes, so later STOPPED
      // transitions no longer reach it.
      result.invokeOnCompletion {
        observerToken.unregister()
      }
    }

    // The outcome of the wait above is not used. The state is read again here, and anything other
    // than STOPPED leads to the "already running" failure.
    if (pairingService.state.value == ServiceState.STOPPED) {

      // Keeps the discovered devices whose serial equals the requested left or right serial. A
      // missing side has a null serial and matches nothing. Example: requested left "A" only,
      // discovered A and B, gives [A]. Null discoveredDevices gives null and takes the no-match
      // branch.
      val devicesToPair: List<DiscoveredDevice>? = AppState.shared.discoveredDevices?.filter { device ->
        val leftSerialNumber = hearingSystemKT.leftDevice?.serialNumber
        val rightSerialNumber = hearingSystemKT.rightDevice?.serialNumber
        val serialNumber = device.serialNumber
        serialNumber == leftSerialNumber || serialNumber == rightSerialNumber
      }
      if (!devicesToPair.isNullOrEmpty()) {

        // Serials that must all report success before the system counts as paired. Duplicates
        // collapse in the set.
        val pairedDevicesToBeFound: Set<String> = devicesToPair.map{it.serialNumber}.toSet()

        // List of successfully paired devices to be updated throughout process, initially empty
        val successPairingDevicesSerialNumbers = mutableSetOf<String>()

        /*
            * Flags so that each side's progress update is raised only once
            */
        var didLeftProgressRaised = false
        // Both flags are captured and changed by the per-device callback below, so PAIRED_LEFT and
        // PAIRED_RIGHT are each raised at most once per connect.
        var didRightProgressRaised = false
        progressDelegate?.onUpdate(ConnectionProgressStateKT.PAIRING)

        // start takes the devices, then a callback for each device's pairing result, then a
        // trailing callback for whether the start itself succeeded.
        pairingService.start(devicesToPair,
          { result ->
            if (result is AsyncResult.Success) {

              // A set, so a repeated success for the same serial is not counted twice.
              successPairingDevicesSerialNumbers.add(result.result.serialNumber)

              Log.d(TAG, "PairingService paired device ${result.result.serialNumber} successfully. Paired devices: ${successPairingDevicesSerialNumbers}")

              // Sides are detected from all devices the service reports as paired, not only those
              // paired in this call.
              val leftSide = pairingService.pairedDevices.value.any { device ->
                device.side == Side.LEFT
              }
              val rightSide = pairingService.pairedDevices.value.any { device ->
                device.side == Side.RIGHT
              }

              if (leftSide && !didLeftProgressRaised) {
                progressDelegate?.onUpdate(ConnectionProgressStateKT.PAIRED_LEFT)
                didLeftProgressRaised = true
              }

              if (rightSide && !didRightProgressRaised) {
                progressDelegate?.onUpdate(ConnectionProgressStateKT.PAIRED_RIGHT)
                didRightProgressRaised = true
              }

              // Completion waits until every requested serial has succeeded. Example: with {A, B}
              // to find, success for A alone does not pass, and success for B then makes
              // containsAll true.
              if(successPairingDevicesSerialNumbers.containsAll(pairedDevicesToBeFound)) {

                // A side gets an internal device only if the discovered record has a paired record
                // with the same serial and side. Otherwise that side stays null.
                val leftDeviceInternal = devicesToPair.firstOrNull { it.side == Side.LEFT}?.let {
                  val matchingPairedDevice = pairingService.pairedDevices.value.firstOrNull { pairedDevice -> pairedDevice.serialNumber == it.serialNumber && pairedDevice.side == Side.LEFT }
                  if(matchingPairedDevice != null) {
                    HearingDeviceInternal(it, matchingPairedDevice)
                  }else {
                    null
                  }
                }

                // Mirrors the left-side lookup for the right device.
                val rightDeviceInternal = devicesToPair.firstOrNull { it.side == Side.RIGHT}?.let {
                  val matchingPairedDevice = pairingService.pairedDevices.value.firstOrNull { pairedDevice -> pairedDevice.serialNumber == it.serialNumber && pairedDevice.side == Side.RIGHT }
                  if(matchingPairedDevice != null) {
                    HearingDeviceInternal(it, matchingPairedDevice)
                  }else {
                    null
                  }
                }

                // PAIRED_BOTH is raised only here, after all requested serials succeeded and both
                // sides are present. A single-side system never gets it.
                if (rightSide && leftSide) {
                  progressDelegate?.onUpdate(ConnectionProgressStateKT.PAIRED_BOTH)
                }

                /*
                * Create a hearing system
                */
                CoroutineScope(Dispatchers.Default).launch(CoroutineExceptionHandler { _, error ->
                  pairingCompletableResult.complete(SuspendableResultKT.Failure(error as? Exception ?: Exception(error)))
                }) {
                  // Runs in a new Default-dispatcher scope because this callback cannot suspend.
                  // The handler turns any throwable into a Failure, wrapping non-Exception
                  // throwables.
                  val connectedHearingSystemInternal = HearingSystemInternal(leftDevice = leftDeviceInternal, rightDevice = rightDeviceInternal)
                  AppState.shared.updateConnectedHearingSystem(connectedHearingSystemInternal)
                  GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Galvemex system connection completed, start waiting for basic startup services activation", null)

                  // The state returned by this suspend call drives the AppState update and the
                  // progress update below.
                  val activatingServiceState = ConnectionStateManager.getCurrentConnectionState()
                  GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Basic service activation completed, returning the connected system", null)
                  val progressState = GalvemexModelXform.fromConnectionStateToProgressState(activatingServiceState)
                  AppState.shared.updateConnectionState(activatingServiceState)
                  progressDelegate?.onUpdate(progressState)
                  // Merges the internal system with the requested one. The field is set before the
                  // non-null assertions and before observers start, which use it.
                  pairedHearingSystemKT = GalvemexModelXform.fromInternalHearingSystemToHearingSystemKT(connectedHearingSystemInternal, hearingSystemKT)
                  AppEventArbitrator.startObservingDeviceConnectionState(pairedHearingSystemKT!!.matchPairedDevices())
                  AppEventArbitrator.startObservingBTAdapter(context)
                  val hearingSystemResult = SuspendableResultKT.Success(pairedHearingSystemKT!!)
                  // Completed last, so the awaiting caller sees AppState, the field and the
                  // observers already set up.
                  pairingCompletableResult.complete(hearingSystemResult)
                }
              }
            } else if (result is AsyncResult.Failure) {
              // A failure on any one device fails the whole connect, even if the other side
              // already paired.
              progressDelegate?.onUpdate(ConnectionProgressStateKT.DISCONNECTED)
              Log.d(TAG, "PairingService pairing failure ${result.error}")
              val pairingFailureException = HABExceptionFactoryKT.createPairingException(result.error)
              // The result is completed before the cleanup is launched. forgetHearingSystem
              // replaces pairingCompletableResult, so completing afterwards would hit the new
              // deferred instead of the one the caller awaits.
              pairingCompletableResult.complete(SuspendableResultKT.Failure(pairingFailureException))
              // Cleanup runs in its own scope, and its results are not reported anywhere.
              CoroutineScope(Dispatchers.Default).launch {
                stopPairing()
                forgetHearingSystem()
              }
            }
          }
        ) { result ->
          if (result is AsyncResult.Success) {
            // A started operation only logs. The connect result comes from the per-device
            // callback.
            Log.d(TAG, "PairingService start operation started")
          } else if(result is AsyncResult.Failure) {
            Log.d(TAG, "PairingService start operation failed ${result.error.description}")
            // A failed start produces a generic exception, unlike per-device failures, which
            // produce a pairing exception.
            val pairingFailureException = HABExceptionFactoryKT.createGenericException(result.error)
            pairingCompletableResult.complete(SuspendableResultKT.Failure(pairingFailureException))
          }
        }
      } else {
        // Reached when nothing discovered matches the requested serials, including when no
        // discovery list exists.
        pairingCompletableResult.complete(SuspendableResultKT.Failure(ConnectionFailed("HearingSystem device not match with discovered devices")))
      }

    } else {
      // The service was still not STOPPED after the bounded wait.
      pairingCompletableResult.complete(SuspendableResultKT.Failure(ConnectionFailed("Pairing service is already running.")))
    }

    // This deferred is a field, made anew by each connect and by forgetHearingSystem; later
    // complete calls on it are ignored.
    return pairingCompletableResult.await()
  }

  /**
   * Reconnects an already paired system without pairing. It reads the current connection state,
   * publishes it, starts both observers whatever the state, and records the system only when the
   * state is CONNECTED.
   */
  suspend fun connectPersistedHearingSystem(
    hearingSystemKT: HearingSystemKT,
    progressDelegate: IConnectionProgressDelegateKT?
  ): SuspendableResultKT<ConnectionStateKT> {

    return try {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Connecting persisted galvemex system, start waiting for basic services activation", null)
      var activeState = ConnectionStateManager.getCurrentConnectionState()
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Basic services activation completed, returning the connected system", null)
      AppState.shared.updateConnectionState(activeState)
      progressDelegate?.onUpdate(GalvemexModelXform.fromConnectionStateToProgressState(activeState))
      AppEventArbitrator.startObservingBTAdapter(context)
      AppEventArbitrator.startObservingDeviceConnectionState(hearingSystemKT.matchPairedDevices())

      if(activeState == ConnectionStateKT.CONNECTED) {
        this@ConnectionProviderKT.pairedHearingSystemKT = hearingSystemKT
      }
      // Any state, including DISCONNECTED, counts as a successful reconnect attempt.
      SuspendableResultKT.Success(activeState)
    } catch (error: InvalidStateException) {
      // InvalidStateException is caught before the general handler, so it is reported as a
      // DISCONNECTED result rather than a Failure.
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, "ConnectionProviderHaw", "No matching hearing system", null)
      SuspendableResultKT.Success(ConnectionStateKT.DISCONNECTED)
    } catch(exception: Exception) {
      SuspendableResultKT.Failure(exception)
    }
  }

  /**
   * Method to delete all paired device
   */
  suspend fun forgetHearingSystem(): SuspendableResultKT<Boolean> {
    // Replaces pairingCompletableResult first, so completes from an earlier connect's callbacks
    // land on the new deferred and not on one already returned.
    val forgetCompletableResult = CompletableDeferred<SuspendableResultKT<Boolean>>()

    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Resetting pairing completable future", null)
    this.pairingCompletableResult = CompletableDeferred()

    /** Stop observing connectivity and all the services */
    AppEventArbitrator.stopObservingDeviceConnectionState()
    // Teardown order: observers, feature availability, service references, running services,
    // native services. Paired devices are removed only at the end.
    FeatureAvailabilityProvider.instance.disposeFeatureAvailabilityProvider()
    ServiceFactoryKT.clearServicesReferences()
    val allServicesStopped = SdkServiceActivator.instance.stopAll()
    // Native services are fetched for the current paired devices, so disposal must happen before
    // removeAllPairedDevices empties that list.
    disposeNativeServices()
    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "All services stopped: $allServicesStopped and native services disposed. Proceeding with forgetting the hearing system", null)
    // Devices are removed only when stopAll reports every service stopped. Otherwise the result is
    // a Failure and pairing stays intact.
    if(allServicesStopped) {
      // A failed removal is reported as Success(false) rather than Failure. Only the
      // not-all-stopped case gives a Failure.
      pairingService.removeAllPairedDevices(true) { result ->
        if(result is AsyncResult.Failure) {
          GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, SdkServiceActivator::class.java.name, "Forget hearing system failed: ${result.error}", null)
          forgetCompletableResult.complete(SuspendableResultKT.Success(false))
        } else if(result is AsyncResult.Success) {
          GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, SdkServiceActivator::class.java.name, "Forget hearing system completed with success.", null)
          // The remembered system is cleared only after removal succeeds.
          pairedHearingSystemKT = null
          forgetCompletableResult.complete(SuspendableResultKT.Success(true))
        }
      }
    } else {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, SdkServiceActivator::class.java.name, "Forget hearing system failed: not all services could be stopped", null)
      forgetCompletableResult.complete(SuspendableResultKT.Failure(InvalidStateException(InvalidStateException.ExcType.HearingSystem, "Not all services could be stopped")))
    }

    return forgetCompletableResult.await()
  }
  //endregion

  private fun disposeNativeServices() {

    // Each per-device service is looked up for the current paired devices and disposed only if it
    // is not already disposed, so a second call skips services that are already gone.
    val basicRemoteControlService = GalvemexMobile.shared.getBasicRemoteControlService(pairingService.pairedDevices.value)
    if(basicRemoteControlService.disposed == false) {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Disposing native BasicRemoteControlService", null)
      basicRemoteControlService.dispose()
    }

    val monitoringService = GalvemexMobile.shared.getMonitoringService(pairingService.pairedDevices.value)
    if(monitoringService.disposed == false) {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Disposing native MonitoringService", null)
      monitoringService.dispose()
    }

    val configurationService = GalvemexMobile.shared.getConfigurationService(pairingService.pairedDevices.value)
    if(configurationService.disposed == false) {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Disposing native ConfigurationService", null)
      configurationService.dispose()
    }

    val healthService = GalvemexMobile.shared.getHealthService(pairingService.pairedDevices.value)
    if(healthService.disposed == false) {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Disposing native HealthService", null)
      healthService.dispose()
    }

    // The discovery service is not tied to paired devices, so it is taken directly from the shared
    // SDK instance.
    val discoveryService = GalvemexMobile.shared.discoveryService
    if(discoveryService.disposed == false) {
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "Disposing native DiscoveryService", null)
      discoveryService.dispose()
    }
  }

  /**
   * Utility method to stop pairing and wait until the pairing service reports the stopped state
   */
  private suspend fun stopPairing(): Boolean {
    // Completed on both paths before the await, so the await never suspends and only passes the
    // value on.
    val stopPairingResult = CompletableDeferred<Boolean>()
    if (pairingService.state.value == ServiceState.STOPPED) {
      stopPairingResult.complete(true)
    } else {
      pairingService.stop()
      // Returns false if STOPPED is not seen within 10000 ms.
      val pairingServiceStopped = waitForState(pairingService, ServiceState.STOPPED, 10000L)
      stopPairingResult.complete(pairingServiceStopped)
    }
    return stopPairingResult.await()
  }

  /**
   * Polls the service state every 100 ms until it equals attemptState. Example: a timeout of 10000
   * ms allows about 100 checks. If the wait throws CancellationException, it is logged and the
   * result is false.
   */
  private suspend fun waitForState(pairingService: PairingService, attemptState: ServiceState, timeout: Long): Boolean {
    GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name,"waitForState called", null )
    return try {
      withResultTimeout<Boolean>(timeout) { result ->
        while (pairingService.state.value !== attemptState){
          delay(100)
        }
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, ConnectionProviderKT::class.java.name,"waitForState exited with true", null )
        result.complete(true)
      }
    }catch (ex: CancellationException){
      GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error, ConnectionProviderKT::class.java.name,ex.message?: "CancellationException - waitForState state check timed out", null )
      false
    }
  }

  companion object {
    /**
     * Tag used for the Android Log calls in this class.
     */
    val TAG = "ConnectionProviderKT"
  }
}
