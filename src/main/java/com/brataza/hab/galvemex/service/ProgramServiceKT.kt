/*
 * Wraps the SDK's basic remote control service to read the list of activatable programs, read and
 * change the active program, and stream changes of both to one delegate. The lifecycle calls
 * (isActivated, activate, deactivate) go through SdkServiceActivator. The public data calls hand
 * work to execute from the base class, whose lambda receives the paired devices and calls one
 * private helper. Results are split per side: a side gets program data only when a paired device
 * on that side is present. latestInfo and latestActiveInfo are shared between the query helpers,
 * which replace them, and the observer handlers, which update them in place and pass them to the
 * delegate.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT.Companion.externalLogger
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.extensions.toProgramDataKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IProgramEventsDelegateKT
import com.brataza.hab.galvemex.service.models.ActiveProgramInfoKT
import com.brataza.hab.galvemex.service.models.ProgramDataKT
import com.brataza.hab.galvemex.service.models.ProgramInfoKT
import com.brataza.hab.galvemex.utils.HABExceptionFactoryKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.AsyncResult
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import com.galvemex.mobilesdk.services.remotecontrol.Program
import kotlinx.coroutines.CompletableDeferred

/**
 * Takes no constructor state; all subscription state lives in the fields below, so one instance
 * serves one delegate at a time.
 */
internal class ProgramServiceKT(): ServiceBaseKT() {
    companion object {
        /**
         * Keys into subscriptionObserverTokens; because the keys are fixed, a second registration
         * under the same key overwrites the stored token instead of adding another.
         */
        private const val ACTIVE_PROGRAM_OBSERVER_TOKEN_KEY: String = "activeProgramObserverTokenKey"
        private const val PROGRAMS_OBSERVER_TOKEN_KEY: String = "programsObserverTokenKey"
    }

    // Resolved from the activator on every read
    private var basicRemoteControlSdkService: BasicRemoteControlService? = null
        get() = SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) as BasicRemoteControlService?

    private var programEventsDelegate: IProgramEventsDelegateKT? = null
    /**
     * Last program list built by getInfoInternal or updated by handleProgramListChangedInternal;
     * the handler creates an empty one when nothing has been fetched yet.
     */
    private var latestInfo: ProgramInfoKT? = null
    /**
     * Last active-program data built by getActiveInternal or updated by
     * handleActiveProgramChangedInternal, created empty by the handler if still null.
     */
    private var latestActiveInfo: ActiveProgramInfoKT? = null
    /**
     * SDK observer tokens keyed by the constants above; unsubscribe unregisters every stored token
     * and then empties the map.
     */
    private val subscriptionObserverTokens: MutableMap<String, ObserverToken?> = mutableMapOf()

    override val serviceType: ServiceTypeKT
        get() = ServiceTypeKT.Program

    override val nativeServiceUsed: SdkServiceType
        get() = SdkServiceType.BasicRemoteControl

    /**
     * Reports true only when the activator says BasicRemoteControl is running for the matched
     * paired devices and a service instance can also be selected; any exception is returned as
     * Failure rather than thrown.
     */
    override suspend fun isActivated(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "isActivated called", null)
        try {
            val deviceSet = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            val isActive = SdkServiceActivator.instance.isActivated(SdkServiceType.BasicRemoteControl, deviceSet)
            val result = isActive && basicRemoteControlSdkService != null
            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "isActivated exited with $isActive", null)
            return SuspendableResultKT.Success(result)
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - isActivated failure", null)
            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Starts BasicRemoteControl for the devices matched from hearingSystem; Success carries
     * whether the activator returned a service instance, and exceptions are returned as Failure.
     */
    override suspend fun activate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "activate called", null)
        try {
            val deviceSet = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            basicRemoteControlSdkService = SdkServiceActivator.instance.start(SdkServiceType.BasicRemoteControl, deviceSet) as BasicRemoteControlService?
            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "service ${this.basicRemoteControlSdkService != null}", null)
            return SuspendableResultKT.Success(basicRemoteControlSdkService != null)
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - activate failure", null)
            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * The activator's stop is addressed only by service type; Success carries its boolean and any
     * exception becomes Failure.
     */
    override suspend fun deactivate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "deactivate called", null)
        try {
            val result = SdkServiceActivator.instance.stop(SdkServiceType.BasicRemoteControl)
            if (result) basicRemoteControlSdkService = null

            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "service deactivation successfully completed:  $result", null)
            return SuspendableResultKT.Success(result)
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - deactivate failure", null)
            return SuspendableResultKT.Failure(e)
        }
    }

/**
 * Returns program lists per side, taken from activatablePrograms; a side absent from the paired
 * devices gets null.
 */
suspend fun getInfo(hearingSystem: HearingSystemKT): SuspendableResultKT<ProgramInfoKT> = execute(hearingSystem) { pairedDevices ->
    getInfoInternal(pairedDevices)
}

/**
 * Returns the active program per side; when the SDK reports no active program, both sides hold
 * null.
 */
suspend fun getActive(hearingSystem: HearingSystemKT): SuspendableResultKT<ActiveProgramInfoKT> = execute(hearingSystem) { pairedDevices ->
    getActiveInternal(pairedDevices)
}

/**
 * Suspends on the deferred from setActiveInternal, so the result arrives only after the SDK
 * callback fires; an unknown id or failed activation surfaces as the exception that completed the
 * deferred, thrown from await.
 */
suspend fun setActive(hearingSystem: HearingSystemKT, programID: Int): SuspendableResultKT<Boolean> = execute(hearingSystem) { pairedDevices ->
    setActiveInternal(programID).await()
}

/**
 * Registers delegate for program events; passing null removes an existing subscription and yields
 * false.
 */
suspend fun subscribe(hearingSystem: HearingSystemKT, delegate: IProgramEventsDelegateKT?): SuspendableResultKT<Boolean> = execute(hearingSystem) { pairedDevices ->
    subscribeInternal(pairedDevices, delegate)
}

    /**
     * Unregisters every stored observer token and drops the delegate, leaving latestInfo and
     * latestActiveInfo untouched; subscribeInternal also calls this before re-subscribing.
     */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "unsubscribe called", null)
        try {
            // Clear the saved observers in service
            subscriptionObserverTokens.values.forEach { it?.unregisterSafely() }
            // Cleared only after unregistering, so a later subscribe starts from an empty map.
            subscriptionObserverTokens.clear()
            // Clear the event delegate and nullify the SDK service
            programEventsDelegate = null
            basicRemoteControlSdkService = null
            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "unsubscribe exited with true", null)
            return SuspendableResultKT.Success(true)
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - unsubscribe failure", null)
            return SuspendableResultKT.Failure(e)
        }
    }

    // Private methods
    private fun getInfoInternal(pairedDevices: Set<PairedDevice>): ProgramInfoKT {
        // Reads the SDK's current activatable program list, converts each entry with
        // toProgramDataKT and stores the per-side result in latestInfo. A null service fails the
        // non-null assertion; that and any other exception is rethrown as ServiceExecutionFailed.
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "getInfo called", null)
        try {
            // Get data from sdk
            val programList = basicRemoteControlSdkService!!.activatablePrograms.value.map { it.toProgramDataKT() }

            // Save our data
            latestInfo = buildProgramInfo(pairedDevices, programList)

            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "getInfo exited with ProgramInfoKT", null)
            // latestInfo was assigned on the previous step, so this assertion holds here.
            return latestInfo!!
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - getInfo failure", null)
            throw ServiceExecutionFailed(this.serviceType, e.message)
        }
    }

    /**
     * Same pattern as getInfoInternal for the single active program; a null activeProgram value
     * passes through to buildActiveProgramInfo, which then yields null on both sides.
     */
    private fun getActiveInternal(pairedDevices: Set<PairedDevice>): ActiveProgramInfoKT {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "getActive called", null)
        try {
            val program = basicRemoteControlSdkService!!.activeProgram.value?.toProgramDataKT()

            latestActiveInfo = buildActiveProgramInfo(pairedDevices, program)

            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "getActive exited with ActiveProgramInfoKT", null)
            return latestActiveInfo!!
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - getActive failure", null)
            throw ServiceExecutionFailed(this.serviceType, e.message)
        }
    }

    /**
     * Never throws. Every outcome, including a null service or an unknown id, completes the
     * returned deferred, which setActive awaits.
     */
    private fun setActiveInternal(programID: Int): CompletableDeferred<Boolean> {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "setActive called", null)
        val deferred = CompletableDeferred<Boolean>()

        try {
            // Searches programs rather than activatablePrograms, so an id only has to appear in
            // this list to be activated.
            val availablePrograms = basicRemoteControlSdkService!!.programs.value
            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "Searching program with id: $programID within currently available programs: ${availablePrograms.joinToString { it.id.toString() }}", null)

            // Example: with programs of ids 1, 2 and 4, an id of 3 gives null and leads to the
            // InvalidStateException branch below.
            val program: Program? = availablePrograms.find { it.id == programID }

            if (program != null) {
                // The callback completes the deferred later, after this method has already
                // returned it.
                basicRemoteControlSdkService!!.setActiveProgram(program) { result ->
                    when (result) {
                        is AsyncResult.Success -> {
                            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "setActive exited with true", null)
                            deferred.complete(true)
                        }
                        is AsyncResult.Failure -> {
                            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name,  result.error.description, null)
                            // The SDK failure is passed with serviceType to HABExceptionFactoryKT,
                            // and the exception it builds completes the deferred.
                            deferred.completeExceptionally(HABExceptionFactoryKT.createHABExceptionFromAsyncFailure(serviceType = serviceType, failure = result))
                        }
                    }
                }

            } else {
                externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name,  "Program to activate not found", null)
                deferred.completeExceptionally(InvalidStateException(InvalidStateException.ExcType.Program, "Program to activate not found"))
            }
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - setActive failure", null)
            deferred.completeExceptionally(ServiceExecutionFailed(serviceType, e.message))
        }

        return deferred
    }

    /**
     * Replaces any earlier subscription: an existing delegate triggers unsubscribe, which
     * unregisters the old observers before new ones are stored. pairedDevices is captured by both
     * observer lambdas, so later events keep using the devices known at subscribe time.
     */
    private suspend fun subscribeInternal(pairedDevices: Set<PairedDevice>, delegate: IProgramEventsDelegateKT?): Boolean {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "subscribe called", null)
        try {
            // Check if programEventsDelegate is set
            if (programEventsDelegate !== null) unsubscribe()
            if (delegate !== null) {
                programEventsDelegate = delegate

                // The activeProgram observer feeds handleActiveProgramChangedInternal; its token
                // is saved so unsubscribe can remove it.
                subscriptionObserverTokens[ACTIVE_PROGRAM_OBSERVER_TOKEN_KEY] = basicRemoteControlSdkService!!.activeProgram.register {
                    handleActiveProgramChangedInternal(pairedDevices, it)
                }

                // Watches activatablePrograms, the same source getInfoInternal reads.
                subscriptionObserverTokens[PROGRAMS_OBSERVER_TOKEN_KEY] = basicRemoteControlSdkService!!.activatablePrograms.register {
                    handleProgramListChangedInternal(pairedDevices, it)
                }

                externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "subscribe exited with true", null)
                return true
            } else {
                externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "subscribe exited with false", null)
                return false
            }
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - subscribe failure", null)
            // Registration errors, including a null service, become ServiceSubscriptionFailed and
            // propagate out of the execute lambda.
            throw ServiceSubscriptionFailed(this.serviceType, e.message)
        }
    }

    /**
     * Both sides receive the same list instance, and sides are decided only by whether a paired
     * device is present. Example: one LEFT device gives leftData = programList and rightData =
     * null; LEFT and RIGHT devices give the list on both; an empty device set gives null on both.
     */
    private fun buildProgramInfo(pairedDevices: Set<PairedDevice>, programList: List<ProgramDataKT>): ProgramInfoKT {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "buildProgramInfo called ", null)
        try {
            val hasLeft = pairedDevices.any { it.side == Side.LEFT}
            val hasRight = pairedDevices.any{ it.side == Side.RIGHT}

            val leftProgramList = if (hasLeft) programList else null
            val rightProgramList = if (hasRight) programList else null

            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "buildProgramInfo exited with ProgramInfoKT", null)
            return ProgramInfoKT(
                leftData = leftProgramList,
                rightData = rightProgramList,
            )
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - buildProgramInfo failure", null)
            throw ServiceExecutionFailed(this.serviceType, e.message)
        }
    }

    /**
     * Mirrors buildProgramInfo for one program: with only a RIGHT device, leftData is null and
     * rightData is activeProgram.
     */
    private fun buildActiveProgramInfo(pairedDevices: Set<PairedDevice>, activeProgram: ProgramDataKT?): ActiveProgramInfoKT {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "buildActiveProgramInfo called ", null)
        try {
            val hasLeft = pairedDevices.any { it.side == Side.LEFT }
            val hasRight = pairedDevices.any { it.side == Side.RIGHT }

            val leftActiveProgram = if (hasLeft) activeProgram else null
            val rightActiveProgram = if (hasRight) activeProgram else null

            externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "buildActiveProgramInfo exited with ActiveProgramInfoKT", null)
            return ActiveProgramInfoKT(
                leftData = leftActiveProgram,
                rightData = rightActiveProgram,
            )
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - buildActiveProgramInfo failure", null)
            throw ServiceExecutionFailed(this.serviceType, e.message)
        }
    }

    // Delegate handlers
    internal fun handleProgramListChangedInternal(pairedDevices: Set<PairedDevice>, programList: List<Program>) {
        // Runs on each SDK change of activatablePrograms. It updates latestInfo in place, so a
        // side with no paired device keeps whatever value it had, then passes the shared object to
        // the delegate. Exceptions are logged and swallowed, so they never propagate back into the
        // SDK observer.
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "handleProgramListChanged called ", null)
        try {
            // Events can arrive before any getInfo call, so an empty ProgramInfoKT is created to
            // hold the first update.
            if (latestInfo == null) latestInfo = ProgramInfoKT()

            if (pairedDevices.any { it.side == Side.LEFT}) {
                latestInfo?.leftData = programList.map {it.toProgramDataKT()}
            }

            if (pairedDevices.any { it.side == Side.RIGHT}) {
                latestInfo?.rightData = programList.map { it.toProgramDataKT() }
            }

            programEventsDelegate?.onProgramsChanged(latestInfo)
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - handleProgramListChanged failure", null)
        }
    }

    /**
     * Same in-place update for the active program; a null program clears the data of every side
     * that has a paired device.
     */
    internal fun handleActiveProgramChangedInternal(pairedDevices: Set<PairedDevice>, program: Program?) {
        externalLogger?.log(LogSeverityKT.Debug, ProgramServiceKT::class.java.name,  "handleActiveProgramChanged called with program: $program", null)
        try {
            if (latestActiveInfo == null) latestActiveInfo = ActiveProgramInfoKT()

            if (pairedDevices.any { it.side == Side.LEFT }) {
                latestActiveInfo?.leftData = program?.toProgramDataKT()
            }

            if (pairedDevices.any { it.side == Side.RIGHT }) {
                latestActiveInfo?.rightData = program?.toProgramDataKT()
            }

            // The delegate receives latestActiveInfo itself, so later events change the same
            // object it was handed until getActive replaces it.
            programEventsDelegate?.onActiveProgramChanged(latestActiveInfo)
        } catch (e: Exception) {
            externalLogger?.log(LogSeverityKT.Error, ProgramServiceKT::class.java.name, e.message ?: "Exception - handleActiveProgramChanged failure", null)
        }
    }
}
