package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.internals.arbitrator.AppEventArbitrator
import com.brataza.hab.galvemex.internals.manager.ConnectionStateManager
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.Service

/**
 * This class represents the arbitration logic run after a start request of an SDK internal service completes
 * It calls the arbitrator to get the current state of the application and logs externally
 */
internal class StartInternalSuccessArbitration(
    private val serviceType: SdkServiceType,
    private val service: Service,
    private val asyncResult: AsyncResult<Unit, SMError>
) {

    /**
     * Runs in a coroutine launched after the start callback, so it never holds up the caller
     * waiting on the completable.
     */
    suspend fun invoke() {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, SdkServiceActivator::class.java.name, "ARBITRATE CALL NO1", null)
        // Passes the start result with a null error. The service state is read at this moment,
        // which may differ from its state when the callback fired.
        val appEvent =
            AppEventArbitrator.arbitrate(serviceType, service.serviceState.value, asyncResult, null)
        ConnectionStateManager.handleArbitrationResult(appEvent)
    }
}
