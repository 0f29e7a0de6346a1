/*
 * Manages custom hearing programs (create, update, delete) through the SDK's advanced and basic
 * remote control services, which it reaches through the shared SdkServiceActivator rather than
 * holding its own connection. The activation methods ask the activator whether a service type is
 * active for the matched paired device and also require the activator to return a non-null
 * service. Create and update run inside the base class's execute and await a CompletableDeferred
 * that an SDK callback completes. Delete checks basic activation itself, dispatches the base
 * class's mandatory operations and then awaits its own deferred. The activation methods and delete
 * catch exceptions and return them as SuspendableResultKT.Failure.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.exceptions.generic.UnactiveServiceException
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService

import kotlinx.coroutines.CompletableDeferred

class CustomProgramServiceKT: ServiceBaseKT() {
    /**
     * Every read goes through the custom getter, so it returns whatever the activator currently
     * selects for AdvancedRemoteControl. It is null whenever that service has not been started or
     * has been stopped.
     */
    private var advancedRemoteControlSdkService: AdvancedRemoteControlService? = null
        get() = SdkServiceActivator.instance.select(SdkServiceType.AdvancedRemoteControl) as AdvancedRemoteControlService?


    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.CustomProgram

    /**
     * This is the service type that activate and deactivate start and stop. Delete instead works
     * through BasicRemoteControl.
     */
    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.AdvancedRemoteControl

    /**
     * A base-class failure caused by ServiceActivationFailed is reported as "not supported"
     * (Success(false)). Any other failure, and any success, is returned unchanged.
     */
    override suspend fun isSupported(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        val result = super.isSupported(hearingSystemKT)
        when (result) {
            is SuspendableResultKT.Failure -> {
                if (result.exception is ServiceActivationFailed) return SuspendableResultKT.Success(false)
                return result
            }
            is SuspendableResultKT.Success -> {
                return result
            }
        }
    }

    /**
     * The result is true only when the activator reports AdvancedRemoteControl as active for the
     * matched device and it can also select a non-null advanced service. An exception during
     * device matching or the activator lookup becomes a Failure.
     */
    override suspend fun isActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "isActivated called",null)
        try {
            val matchedPairedDevice = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            val result = SdkServiceActivator.instance.isActivated(SdkServiceType.AdvancedRemoteControl, matchedPairedDevice)
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "isActivated exited with $result",null)
            // For example, if the activator reports true but select returns null, the result is
            // Success(false).
            return SuspendableResultKT.Success(result && advancedRemoteControlSdkService != null)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, e.message?:"Exception - isActivated failure",null)
            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * This mirrors isActivated for BasicRemoteControl, which is the service delete needs. Its log
     * lines reuse the isActivated wording.
     */
    suspend fun isBasicActivated(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "isActivated called",null)
        try {
            val matchedPairedDevice = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            val result = SdkServiceActivator.instance.isActivated(SdkServiceType.BasicRemoteControl, matchedPairedDevice)
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "isActivated exited with $result",null)
            return SuspendableResultKT.Success(result && SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, e.message?:"Exception - isActivated failure",null)
            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Starts only the advanced service for the matched device. A start result that is not an
     * AdvancedRemoteControlService throws on the cast, and that exception is returned as a
     * Failure.
     */
    override suspend fun activate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "activate called",null)
        try {
            val matchedPairedDevice = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            advancedRemoteControlSdkService = SdkServiceActivator.instance.start(SdkServiceType.AdvancedRemoteControl, matchedPairedDevice) as AdvancedRemoteControlService?
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "service activated:  ${(SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null && advancedRemoteControlSdkService != null)}",null)
            // Success(true) also requires the basic remote control service to be selectable.
            // Starting the advanced service alone therefore reports false if basic is not
            // available.
            return SuspendableResultKT.Success(SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null && advancedRemoteControlSdkService != null)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, e.message?:"Exception - activate failure",null)
            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Stops only AdvancedRemoteControl. The hearing system argument is not used, and the basic
     * service is left running.
     */
    override suspend fun deactivate(hearingSystemKT: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "deactivate called",null)
        try {
            // The stop result is passed through as the Success value, so false means the activator
            // did not stop the service, not that an error occurred.
            val result = SdkServiceActivator.instance.stop(SdkServiceType.AdvancedRemoteControl)
            if (result) {
                advancedRemoteControlSdkService = null
            }
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "service deactivation successfully completed:  ${result}",null)
            return SuspendableResultKT.Success(result)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, e.message?:"Exception - deactivate failure",null)
            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Creates a new custom program with the provided program name.
     *
     * @param hearingSystemKT A [HearingSystemKT] object containing the key data to identify the desired hearing system to create the program on.
     * @param programName A [String] that represents the name of the program.
     * @return A [SuspendableResultKT] containing a [Boolean] indicating whether the program has been created successfully.
     */
    suspend fun create(hearingSystemKT: HearingSystemKT, programName: String): SuspendableResultKT<Boolean> {
        // The block awaits the deferred, so an exceptional completion from createInternal is
        // rethrown inside execute.
        return this.execute(hearingSystemKT) {
            return@execute createInternal(programName, hearingSystemKT).await()
        }
    }

    /**
     * Updates the active custom program with the provided program name.
     *
     * @param hearingSystemKT A [HearingSystemKT] object containing the key data to identify the desired hearing system to update the program on.
     * @param programName A [String] that represents the name of the program.
     * @return A [SuspendableResultKT] containing a [Boolean] indicating whether the given program has been updated successfully.
     */
    suspend fun update(hearingSystemKT: HearingSystemKT, programName: String): SuspendableResultKT<Boolean> {
        // Unlike create, updateInternal gets no hearing system. It depends on the advanced service
        // already being selectable when execute runs the block.
        return this.execute(hearingSystemKT) {
            return@execute updateInternal(programName).await()
        }
    }

    /**
     * Deletes the custom program with the provided name.
     *
     * @param hearingSystemKT A [HearingSystemKT] object containing the key data to identify the desired hearing system to delete the program from.
     * @param customProgramName A [String] that represents the name of the custom program to be deleted.
     * @return A [SuspendableResultKT] containing a [Boolean] indicating whether the custom program has been deleted successfully.
     */
    suspend fun delete(hearingSystemKT: HearingSystemKT, customProgramName: String): SuspendableResultKT<Boolean> {
        // Delete skips execute. It requires the basic service to be active and does not try to
        // activate anything itself.
        try {
            when (val isBasicActivatedResult = this.isBasicActivated(hearingSystemKT)) {
                is SuspendableResultKT.Success -> {
                    // When basic activation is reported as false, the call stops here before any
                    // device matching or dispatch.
                    if(!isBasicActivatedResult.data) {
                        return SuspendableResultKT.Failure(
                            UnactiveServiceException("Service was not activated and activation failed")
                        )
                    }
                }
                is SuspendableResultKT.Failure -> return SuspendableResultKT.Failure(isBasicActivatedResult.exception)
            }
            val matchedPairedDevice = HearingSystemExtensions.matchPairedDevices(hearingSystemKT)
            // The base class's mandatory operations for the matched device run before the deletion
            // is attempted.
            dispatchMandatoryOperationsInternal(matchedPairedDevice)
            // await rethrows any exception the deferred was completed with, such as "not found".
            // The catch below then returns it as a Failure.
            val result = deleteInternal(customProgramName).await()
            return SuspendableResultKT.Success(result)
        } catch (e: Exception) {
            return SuspendableResultKT.Failure(e)
        }
    }
    /**
     * Returns a deferred that is either already completed exceptionally or completed later by the
     * SDK save callback. The caller must await it to get the outcome.
     */
    private fun createInternal(programName: String, hearingSystemKT: HearingSystemKT): CompletableDeferred<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "create called, with program name: ${programName}",null)
        val completableDeferred = CompletableDeferred<Boolean>()
        try {
            // getService is given a factory that derives the advanced service from the basic
            // remote control service of the matched paired device.
            advancedRemoteControlSdkService = SdkServiceActivator.instance.getService(SdkServiceType.AdvancedRemoteControl) {
                GalvemexMobile.shared.getBasicRemoteControlService(
                    HearingSystemExtensions.matchPairedDevices(
                        hearingSystemKT
                    )
                ).advancedRemoteControlService
            } as AdvancedRemoteControlService?
            val service = advancedRemoteControlSdkService!!
            // Saving is attempted only while the service's canSave state is true at the moment of
            // the call. Otherwise the deferred fails right away with ServiceExecutionFailed.
            if (service.canSave.value) {
                // The callback may run after this method returns. Success completes the deferred
                // with true, and a Failure is mapped through HABExceptionFactoryKT.
                service.saveAsNewCustomProgram(programName) { asyncResult ->
                    if (asyncResult is AsyncResult.Success) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "create exited with true",null)
                        completableDeferred.complete(true)
                    } else if (asyncResult is AsyncResult.Failure) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, asyncResult.error.description,null)
                        completableDeferred.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(serviceType, asyncResult))
                    }
                }
            } else {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, "Program ${programName} is not savable",null)
                completableDeferred.completeExceptionally(
                    ServiceExecutionFailed(
                        serviceType,
                        "Program ${programName} is not savable"))
            }
        } catch (e: Exception) {
            // Any exception thrown here, including a null advanced service hitting the non-null
            // assertion, is wrapped in ServiceExecutionFailed carrying only its message.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, e.message?:"Exception - create failure",null)
            completableDeferred.completeExceptionally(
                ServiceExecutionFailed(
                    serviceType,
                    e.message
                ))
        }
        return completableDeferred
    }

    /**
     * Follows the same deferred pattern as createInternal, but it only reads the advanced service
     * from the activator. It never asks for the service to be created.
     */
    private fun updateInternal(programName: String): CompletableDeferred<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "update called",null)
        val completableDeferred = CompletableDeferred<Boolean>()
        try {
            val service = advancedRemoteControlSdkService!!
            // Updating is gated on canUpdate at call time. If it is false, the deferred fails with
            // ServiceExecutionFailed naming the program.
            if (service.canUpdate.value) {
                service.updateActiveCustomProgram(programName) { asyncResult ->
                    if (asyncResult is AsyncResult.Success) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "update exited with true",null)
                        completableDeferred.complete(true)
                    } else if (asyncResult is AsyncResult.Failure) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, asyncResult.error.description,null)
                        completableDeferred.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(serviceType, asyncResult))
                    }
                }
            } else {
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, "Program ${programName} is not updatable",null)
                completableDeferred.completeExceptionally(
                    ServiceExecutionFailed(
                        serviceType,
                        "Program $programName is not updatable"                    ))
            }
        } catch (e: Exception) {
            // Exceptions are wrapped in ServiceExecutionFailed with the original message, the same
            // as in createInternal and deleteInternal.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, e.message?:"Exception - update failure",null)
            completableDeferred.completeExceptionally(
                ServiceExecutionFailed(
                    serviceType,
                    e.message
                ))
        }
        return completableDeferred
    }

    /**
     * Deletes by looking up a program on the basic remote control service rather than the advanced
     * one.
     */
    private fun deleteInternal(customProgramName: String): CompletableDeferred<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "delete called",null)
        val completableDeferred = CompletableDeferred<Boolean>()
        try {
            // A null or non-basic selection leaves service null. The program lookup then gives
            // null, and the method takes the "not found" branch.
            val service = SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) as BasicRemoteControlService?
            val program = service?.programs?.value?.firstOrNull { it.customName == customProgramName }
            // Only the first program whose customName equals the given name is deleted. For
            // example, with custom names "Music" and "Cafe", asking for "Cafe" deletes the second
            // program, while "Gym" matches nothing.
            if (program != null) {
                service?.delete(program) { asyncResult ->
                    if (asyncResult is AsyncResult.Success) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug,this::class.java.name, "delete exited with true",null)
                        completableDeferred.complete(true)
                    } else if (asyncResult is AsyncResult.Failure) {
                        GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, asyncResult.error.description,null)
                        completableDeferred.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(serviceType, asyncResult))
                    }
                }
            } else {
                // A missing program is reported as InvalidStateException of type Program, not as
                // ServiceExecutionFailed. Callers can use this to tell the two cases apart.
                GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, "Program to delete not found",null)
                completableDeferred.completeExceptionally(
                    InvalidStateException(
                        InvalidStateException.ExcType.Program,
                        "Program to delete not found"))
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Error,this::class.java.name, e.message?:"Exception - delete failure",null)
            completableDeferred.completeExceptionally(
                ServiceExecutionFailed(
                    serviceType,
                    e.message
                ))
        }
        // The deferred is returned right away. Completion for an existing program depends on the
        // SDK delete callback.
        return completableDeferred
    }
}
