/*
 * Exposes streaming-source information for a hearing system by reading the active program of the
 * basic remote-control service that SdkServiceActivator starts, stops and selects. activate,
 * isActivated and deactivate manage that underlying service, and getInfo and subscribe run through
 * the base class's execute, which hands the paired devices to the internal helpers.
 * getInfoInternal builds a fresh snapshot per call, while subscribeInternal registers an observer
 * on the active program whose callback rewrites the shared latestInfo and forwards it to the
 * delegate. The service should be activated before getInfo or subscribe, because both helpers
 * force-unwrap the selected service. unsubscribe releases the observer token and delegate.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.exceptions.service.ServiceSubscriptionFailed
import com.brataza.hab.galvemex.extensions.toStreamingSourceInfoKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.extensions.HearingSystemExtensions
import com.brataza.hab.galvemex.internals.extensions.unregisterSafely
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.delegates.IStreamingReaderEventsDelegateKT
import com.brataza.hab.galvemex.service.models.StreamingDataKT
import com.brataza.hab.galvemex.service.models.StreamingInfoKT
import com.brataza.hab.galvemex.service.models.StreamingSourceInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.common.Observable
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import com.galvemex.mobilesdk.services.remotecontrol.Program

class StreamingReaderServiceKT : ServiceBaseKT() {
    /**
     * Holds the single current listener; a non-null value means an observer is registered, and
     * subscribeInternal uses it to decide whether to unsubscribe first.
     */
    private var streamingReaderEventsDelegate: IStreamingReaderEventsDelegateKT? = null
    /**
     * Shared snapshot: getInfoInternal replaces it and the observer callback mutates it in place,
     * so an instance returned by getInfo can later show values pushed by subscription callbacks.
     */
    private var latestInfo: StreamingInfoKT? = null
    /**
     * Observer tokens keyed by name; only STREAMING_READER_OBSERVER_TOKEN_KEY is written, so
     * re-registering replaces rather than accumulates entries.
     */
    private var subscriptionObserverTokens: MutableMap<String, ObserverToken?> = LinkedHashMap()

    override val serviceType: ServiceTypeKT get() {
        return ServiceTypeKT.StreamingReader
    }

    override val nativeServiceUsed: SdkServiceType get() {
        return SdkServiceType.BasicRemoteControl
    }

    override suspend fun isActivated(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            StreamingReaderServiceKT::class.java.name,
            "isActivated called",
            null
        )

        return try {
            val targetDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            val result =
                SdkServiceActivator.instance.isActivated(SdkServiceType.BasicRemoteControl, targetDevices)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingReaderServiceKT::class.java.name,
                "isActivated exited with $result",
                null
            )
            // Both conditions must hold, and select is only consulted when the activator reports
            // the service as active; for example, true from isActivated but null from select
            // yields Success(false).
            SuspendableResultKT.Success(result && SdkServiceActivator.instance.select(
                SdkServiceType.BasicRemoteControl) != null)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingReaderServiceKT::class.java.name,
                e.message ?: "Exception - isActivated failure",
                null
            )

            SuspendableResultKT.Failure(e)
        }
    }

    override suspend fun activate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            StreamingReaderServiceKT::class.java.name,
            "activate called",
            null
        )

        return try {
            val targetDevices = HearingSystemExtensions.matchPairedDevices(hearingSystem)
            // The return value of start is not inspected; success is judged afterwards by whether
            // the service can be selected.
            SdkServiceActivator.instance.start(
                SdkServiceType.BasicRemoteControl,
                targetDevices
            )
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingReaderServiceKT::class.java.name,
                "service activated:  ${SdkServiceActivator.instance.select(SdkServiceType.BasicRemoteControl) != null}",
                null
            )
            // Success(false), rather than Failure, is returned when start completes but no service
            // instance is selectable.
            return SuspendableResultKT.Success(
                SdkServiceActivator.instance.select(
                    SdkServiceType.BasicRemoteControl
                ) != null
            )
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingReaderServiceKT::class.java.name,
                e.message ?: "Exception - activate failure",
                null
            )
            SuspendableResultKT.Failure(e)
        }
    }

    override suspend fun deactivate(hearingSystem: HearingSystemKT): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            StreamingReaderServiceKT::class.java.name,
            "deactivate called",
            null
        )

        return try {
            // Only the underlying service is stopped; observer tokens and the delegate are
            // untouched and are released separately by unsubscribe.
            val result =
                SdkServiceActivator.instance.stop(SdkServiceType.BasicRemoteControl)
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingReaderServiceKT::class.java.name,
                "service deactivation successfully completed:  $result",
                null
            )
            return SuspendableResultKT.Success(result)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingReaderServiceKT::class.java.name,
                e.message ?: "Exception - deactivate failure",
                null
            )

            return SuspendableResultKT.Failure(e)
        }
    }

    /**
     * Retrieves information about the current source
     */
    suspend fun getInfo(hearingSystem: HearingSystemKT): SuspendableResultKT<StreamingInfoKT> {
        return execute(hearingSystemKT = hearingSystem) {
            // The lambda receives the paired devices that execute supplies, which decide which
            // sides appear in the result.
            getInfoInternal(
                pairedDevices = it
            )
        }
    }

    /**
     * Initiates local operation of the Streaming Reader Service. Mutates silently the current state
     * of the Streaming Reader Service until it is stopped.
     */
    suspend fun subscribe(
        hearingSystem: HearingSystemKT,
        delegate: IStreamingReaderEventsDelegateKT
    ): SuspendableResultKT<Boolean> {
        return execute(hearingSystemKT = hearingSystem) {
            // The paired devices passed by execute are not used, because subscription listens to
            // the single active program rather than to individual sides.
            subscribeInternal(
                delegate = delegate
            )
        }
    }

    /**
     * Ends local operation of the Streaming Reader Service.
     */
    suspend fun unsubscribe(): SuspendableResultKT<Boolean> {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            StreamingReaderServiceKT::class.java.name,
            "unsubscribe called",
            null
        )

        return try {
            // Tokens are unregistered in insertion order, and null entries are skipped; with no
            // subscription the map is empty and the call still returns Success(true).
            subscriptionObserverTokens.values.forEach {
                it?.unregisterSafely()
            }
            subscriptionObserverTokens.clear()
            // Clearing the delegate marks the service as unsubscribed, so the next subscribe will
            // not call unsubscribe again; latestInfo is kept.
            streamingReaderEventsDelegate = null

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingReaderServiceKT::class.java.name,
                "unsubscribe exited with true",
                null
            )

            SuspendableResultKT.Success(true)
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingReaderServiceKT::class.java.name,
                e.message ?: "Exception - unsubscribe failure",
                null
            )

            SuspendableResultKT.Failure(e)
        }
    }

    private fun getInfoInternal(pairedDevices: Set<PairedDevice>): StreamingInfoKT {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            StreamingReaderServiceKT::class.java.name,
            "getInfo called",
            null
        )

        try {
            // Each side is reported only if at least one paired device sits on it; with only a
            // LEFT device, rightData stays null.
            val hasLeft = pairedDevices.any { pairedDevice -> pairedDevice.side == Side.LEFT }
            val hasRight = pairedDevices.any { pairedDevice -> pairedDevice.side == Side.RIGHT }
            // The force-unwrap throws if the service is not selectable, for example before
            // activate; the catch below converts that into ServiceExecutionFailed.
            val basicRemoteControlService =
                SdkServiceActivator.instance.select(
                    SdkServiceType.BasicRemoteControl
                )!! as BasicRemoteControlService

            val activeProgram: Observable<Program> =
                basicRemoteControlService.activeProgram

            // Both sides read the same active program, so when both are present leftData and
            // rightData carry identical source info; a missing program gives a StreamingDataKT
            // with null sourceInfo.
            val leftData = if (hasLeft) StreamingDataKT(
                sourceInfo = activeProgram.value?.streamingSourceInfo?.toStreamingSourceInfoKT()
            ) else null

            val rightData = if (hasRight) StreamingDataKT(
                sourceInfo = activeProgram.value?.streamingSourceInfo?.toStreamingSourceInfoKT()
            ) else null

            latestInfo =
                StreamingInfoKT(
                    leftData = leftData,
                    rightData = rightData
                )

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                StreamingReaderServiceKT::class.java.name,
                "getInfo exited with StreamingInfoKT",
                null
            )

            // The cast is needed because latestInfo is a mutable property that cannot be
            // smart-cast; it holds the instance assigned just above.
            return latestInfo as StreamingInfoKT
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingReaderServiceKT::class.java.name,
                e.message ?: "Exception - getInfo failure",
                null
            )

            // Any failure, including a missing service, reaches the caller as
            // ServiceExecutionFailed tagged with this service type, keeping only the original
            // message.
            throw ServiceExecutionFailed(serviceType, e.message)
        }
    }

    private suspend fun subscribeInternal(
        delegate: IStreamingReaderEventsDelegateKT?
    ): Boolean {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            StreamingReaderServiceKT::class.java.name,
            "subscribe called",
            null
        )

        return try {
            // An existing subscription is torn down first so that its token is unregistered before
            // the map entry is overwritten; the result of unsubscribe is ignored.
            if (this.streamingReaderEventsDelegate != null) {
                unsubscribe()
            }
            // A null delegate returns false without registering anything, but any earlier
            // subscription has already been removed above.
            delegate?.let {
                this.streamingReaderEventsDelegate = it
                val basicRemoteControlService =
                    SdkServiceActivator.instance.select(
                        SdkServiceType.BasicRemoteControl
                    )!! as BasicRemoteControlService
                val activeProgram: Observable<Program> =
                    basicRemoteControlService.activeProgram
                // The callback fires on each change of the active program, and a null program is
                // passed through as null source info.
                subscriptionObserverTokens[STREAMING_READER_OBSERVER_TOKEN_KEY] =
                    activeProgram.register({ program: Program? ->
                        handleStreamingSourceInfoChangedInternal(
                            program?.streamingSourceInfo?.toStreamingSourceInfoKT()
                        )
                    })
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    StreamingReaderServiceKT::class.java.name,
                    "subscribe exited with true",
                    null
                )
                true
            } ?: run {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    StreamingReaderServiceKT::class.java.name,
                    "subscribe exited with false",
                    null
                )
                false
            }
        } catch (e: Exception) {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingReaderServiceKT::class.java.name,
                e.message ?: "Exception - subscribe failure",
                null
            )

            // Registration errors reach the caller as ServiceSubscriptionFailed; the delegate
            // assigned above stays set in that case.
            throw ServiceSubscriptionFailed(serviceType, e.message)
        }
    }

    private fun handleStreamingSourceInfoChangedInternal(sourceInfo: StreamingSourceInfoKT?) {
        GalvemexImplementationKT.externalLogger?.log(
            LogSeverityKT.Debug,
            StreamingReaderServiceKT::class.java.name,
            "handleStreamingSourceInfoChanged called ",
            null
        )

        try {
            // A callback can arrive before any getInfo call, so an empty snapshot is created for
            // the update to land in.
            if (latestInfo == null) {
                latestInfo = StreamingInfoKT()
            }

            // Both sides receive the new source info regardless of which sides are paired, unlike
            // getInfoInternal, which leaves absent sides null.
            latestInfo?.leftData = StreamingDataKT(sourceInfo)
            latestInfo?.rightData = StreamingDataKT(sourceInfo)

            // The delegate receives the shared latestInfo instance itself, so later updates change
            // the object it was given.
            streamingReaderEventsDelegate?.onSourceInfoChanged(latestInfo)
        } catch (e: Exception) {
            // Exceptions are logged and swallowed so that a failing update or delegate call does
            // not propagate into the observer's caller.
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                StreamingReaderServiceKT::class.java.name,
                e.message ?: "Exception - handleStreamingSourceInfoChanged failure",
                null
            )
        }
    }

    companion object {
        /**
         * The only key used in subscriptionObserverTokens.
         */
        private const val STREAMING_READER_OBSERVER_TOKEN_KEY = "streamingReaderObserverTokenKey"
    }
}
