package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.internals.arbitrator.AppEventArbitrator
import com.brataza.hab.galvemex.internals.manager.ConnectionStateManager
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.Service

/**
 * This class represents the error logic for starting an SDK internal service
 * Also, it calls the arbitrator to get the current state of the application and logs externally.
 */
internal class StartInternalErrorArbitration(
    private val serviceType: SdkServiceType,
    private val service: Service,
    private val error: SMError
) {

    suspend fun invoke() {
        // While a disconnection is already being arbitrated, this error is only logged at Debug.
        // That keeps a second arbitration from overlapping the first.
        if (AppEventArbitrator.isArbitratingDisconnection) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                SdkServiceActivator::class.java.name,
                "Arbitration of disconnection already in progress",
                null
            )
        } else {
            // Passes a null result with the error. The service state is read when the coroutine
            // runs, not when the error arrived.
            val appEvent =
                AppEventArbitrator.arbitrate(serviceType, service.serviceState.value, null, error)
            ConnectionStateManager.handleArbitrationResult(appEvent)
        }
    }
}
