/*
 * Converts SDK errors into this library's own exception types, returning them for the caller to
 * throw. Pairing failures are mapped by reason to specific pairing exceptions, plain errors become
 * SDKInternalException, and failed async results become ServiceExecutionFailed tagged with the
 * service type. Each exception keeps the SDK error description as its message.
 */
package com.brataza.hab.galvemex.utils

import com.brataza.hab.galvemex.exceptions.generic.ConcurrentServiceUsage
import com.brataza.hab.galvemex.exceptions.generic.SDKInternalException
import com.brataza.hab.galvemex.exceptions.pairing.ConnectionFailed
import com.brataza.hab.galvemex.exceptions.pairing.InvalidDiscoveredDevice
import com.brataza.hab.galvemex.exceptions.pairing.PairingAborted
import com.brataza.hab.galvemex.exceptions.pairing.PairingAlreadyInProgress
import com.brataza.hab.galvemex.exceptions.pairing.PairingLost
import com.brataza.hab.galvemex.exceptions.pairing.RemoteNotPairableException
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.galvemex.mobilesdk.common.SMError
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.pairing.PairingFailureReason

class HABExceptionFactoryKT {
    companion object {
        fun createPairingException(error: SMError.PairingFailure): Exception {
            // The when is an expression with no else branch, so every PairingFailureReason value
            // must be listed here for the code to compile.
            return when (error.reason) {
                PairingFailureReason.ABORTED ->
                    PairingAborted(error.description)

                PairingFailureReason.CONNECTION_FAILED ->
                    ConnectionFailed(error.description)

                PairingFailureReason.REMOTE_NOT_PAIRABLE ->
                    RemoteNotPairableException(error.description)

                PairingFailureReason.REMOTE_PAIRING_LOST ->
                    PairingLost(error.description)

                PairingFailureReason.PAIRING_IN_PROGRESS ->
                    PairingAlreadyInProgress(error.description)

                // A discovery already running blocks pairing, so it is reported as concurrent use
                // of a service rather than as a pairing-specific exception.
                PairingFailureReason.DISCOVERY_IN_PROGRESS ->
                    ConcurrentServiceUsage(error.description)

                PairingFailureReason.DISCOVERED_DEVICE_INVALID ->
                    InvalidDiscoveredDevice(error.description)

                // These four reasons have no dedicated exception type and all share the generic
                // internal exception.
                PairingFailureReason.OPERATION_TIMEOUT,
                PairingFailureReason.DEVICE_STATE_TEST_IN_PROGRESS,
                PairingFailureReason.UNKNOWN,
                PairingFailureReason.DEVICE_HEARING_SYSTEM_TYPE_CI_BIMODAL_HI ->
                    SDKInternalException(error.description)
            }
        }

        /**
         * Ignores the concrete error subtype and keeps only its description.
         */
        fun createGenericException(error: SMError): Exception {
            return SDKInternalException(error.description)
        }

        fun <E: SMError> createHABExceptionFromAsyncFailure(
            serviceType: ServiceTypeKT,
            failure: AsyncResult.Failure<E>
        ): Exception {
            // The message appends the severity in parentheses, so a description "X" with severity
            // S gives "X (S)".
            return ServiceExecutionFailed(
                serviceType,
                "${failure.error.description} (${failure.error.severity})"
            )
        }
    }
}
