/*
 * Checks whether the activator's service of the given type is running, logs the call and its
 * result, and reports the answer through a deferred. If the service is running, the activator
 * first validates that service's state against the paired devices. The deferred holds the check's
 * result, while the return value only tells whether this call was the one that completed the
 * deferred.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.galvemex.mobilesdk.services.common.PairedDevice
import kotlinx.coroutines.CompletableDeferred

internal class ServiceActivationCheck(
    private val serviceType: SdkServiceType,
    private val activator: SdkServiceActivator,
    private val pairedDevices: Set<PairedDevice>,
    private val completableResult: CompletableDeferred<Boolean>,
) {
    suspend operator fun invoke(): Boolean {
        // Both log entries use SdkServiceActivator's class name, not this class's.
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            SdkServiceActivator::class.java.name,
            "isActivated called for service $serviceType",
            null,
        )

        // Each type passes the activator's matching service field, with that same type, to
        // isServiceRunning.
        val result: Boolean =
            when (serviceType) {
                SdkServiceType.BasicRemoteControl ->
                    activator.isServiceRunning(
                        activator.basicRemoteControlService,
                        SdkServiceType.BasicRemoteControl,
                    )
                SdkServiceType.AdvancedRemoteControl ->
                    activator.isServiceRunning(
                        activator.advancedRemoteControlService,
                        SdkServiceType.AdvancedRemoteControl,
                    )
                SdkServiceType.Health ->
                    activator.isServiceRunning(
                        activator.healthService,
                        SdkServiceType.Health,
                    )
                SdkServiceType.Monitoring ->
                    activator.isServiceRunning(
                        activator.monitoringService,
                        SdkServiceType.Monitoring,
                    )
                SdkServiceType.Configuration ->
                    activator.isServiceRunning(
                        activator.configurationService,
                        SdkServiceType.Configuration,
                    )
                // FirmwareUpdate has no service checked here, so it always yields false and never
                // reaches ensureValidState.
                SdkServiceType.FirmwareUpdate -> false
                SdkServiceType.RemoteSupport ->
                    activator.isServiceRunning(
                        activator.remoteSupportService,
                        SdkServiceType.RemoteSupport,
                    )
            }

        // ensureValidState runs before the deferred completes, so anyone awaiting it sees true
        // only after validation has returned.
        if (result) {
            activator.ensureValidState(serviceType, pairedDevices)
        }
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            SdkServiceActivator::class.java.name,
            "isActivated exited with $result for service $serviceType",
            null,
        )
        // This returns complete's result, not the check's. False means the deferred was already
        // completed and the value just computed was dropped.
        return completableResult.complete(result)
    }
}
