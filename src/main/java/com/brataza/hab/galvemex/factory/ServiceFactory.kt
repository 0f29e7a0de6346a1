/*
 * Hands out one lazily created, cached service instance per service kind, chosen by a
 * ServiceTypeKT value. getByType picks the matching companion field, builds and stores the service
 * on the first request, logs before and after through the optional external logger, and casts the
 * result to the type the caller asks for. The cache is companion state shared by every caller in
 * the process. clearServicesReferences empties it, so the next request for each kind constructs a
 * new instance.
 */
package com.brataza.hab.galvemex.factory

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.service.AdvancedSpeechOptimizationServiceKT
import com.brataza.hab.galvemex.service.BatteryServiceKT
import com.brataza.hab.galvemex.service.CallControlServiceKT
import com.brataza.hab.galvemex.service.CrosBalanceServiceKT
import com.brataza.hab.galvemex.service.CustomProgramServiceKT
import com.brataza.hab.galvemex.service.DirectionalityServiceKT
import com.brataza.hab.galvemex.service.DoubleTapControlServiceKT
import com.brataza.hab.galvemex.service.EqualizerServiceKT
import com.brataza.hab.galvemex.service.ProgramServiceKT
import com.brataza.hab.galvemex.service.SpeechOptimizationServiceKT
import com.brataza.hab.galvemex.service.StreamingReaderServiceKT
import com.brataza.hab.galvemex.service.StreamingVolumeServiceKT
import com.brataza.hab.galvemex.service.UsageServiceKT
import com.brataza.hab.galvemex.service.VolumeServiceKT
import com.brataza.hab.galvemex.service.base.ServiceBaseKT
import com.brataza.hab.galvemex.service.core.IServiceKT

class ServiceFactoryKT {
    companion object {
        /**
         * Each field holds the single cached instance for one service kind. It stays null until
         * that kind is first requested, and becomes null again after clearServicesReferences.
         */
        private var volumeService: VolumeServiceKT? = null
        private var crosBalanceService: CrosBalanceServiceKT? = null
        private var usageService: UsageServiceKT? = null
        private var batteryService: BatteryServiceKT? = null
        private var callControlService: CallControlServiceKT? = null
        private var doubleTapControlService: DoubleTapControlServiceKT? = null
        private var equalizerService: EqualizerServiceKT? = null
        private var programService: ProgramServiceKT? = null
        private var customProgramService: CustomProgramServiceKT? = null
        private var speechOptimizationService: SpeechOptimizationServiceKT? = null
        private var advancedSpeechOptimizationService: AdvancedSpeechOptimizationServiceKT? = null
        private var streamingReaderService: StreamingReaderServiceKT? = null
        private var streamingVolumeService: StreamingVolumeServiceKT? = null
        private var directionalityService: DirectionalityServiceKT? = null

        /**
         * @param serviceTypeKT the service to retrieve
         * @return The service matching the requested type
         * This factory cache a service instance
         */
        @JvmStatic
        fun <T: IServiceKT> getByType(serviceTypeKT: ServiceTypeKT): T? {
            // Logging happens only when an external logger has been set; with none, the safe call
            // skips it and lookup proceeds unchanged.
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, ServiceFactoryKT::class.java.name, "getting service by type requested for type: $serviceTypeKT", null)
            // The when covers every ServiceTypeKT constant with no else branch, so adding a
            // constant to the enum forces a new branch here before this compiles.
            val service: ServiceBaseKT? = when(serviceTypeKT) {
                ServiceTypeKT.Volume -> {
                    // Elvis with also: a stored instance is returned as is, otherwise a new one is
                    // created, saved in the field and returned. For example, the first Volume
                    // request constructs VolumeServiceKT and the second returns that same object.
                    volumeService
                        ?: VolumeServiceKT().also { volumeService = it }
                }
                ServiceTypeKT.CrosBalance -> {
                    crosBalanceService
                        ?: CrosBalanceServiceKT().also { crosBalanceService = it }
                }
                ServiceTypeKT.Usage -> {
                    usageService
                        ?: UsageServiceKT().also { usageService = it }
                }
                ServiceTypeKT.Battery -> {
                    batteryService
                        ?: BatteryServiceKT().also { batteryService = it }
                }
                ServiceTypeKT.CallControl -> {
                    callControlService
                        ?: CallControlServiceKT().also { callControlService = it }
                }
                ServiceTypeKT.DoubleTapControl -> {
                    doubleTapControlService
                        ?: DoubleTapControlServiceKT().also { doubleTapControlService = it }
                }
                ServiceTypeKT.Equalizer -> {
                    equalizerService
                        ?: EqualizerServiceKT().also { equalizerService = it }
                }
                ServiceTypeKT.Program -> {
                    programService
                        ?: ProgramServiceKT().also { programService = it }
                }
                ServiceTypeKT.CustomProgram -> {
                    customProgramService
                        ?: CustomProgramServiceKT().also { customProgramService = it }
                }
                ServiceTypeKT.SpeechOptimization -> {
                    speechOptimizationService
                        ?: SpeechOptimizationServiceKT().also { speechOptimizationService = it }
                }
                ServiceTypeKT.AdvancedSpeechOptimization -> {
                    advancedSpeechOptimizationService
                        ?: AdvancedSpeechOptimizationServiceKT().also { advancedSpeechOptimizationService = it }
                }
                ServiceTypeKT.Directionality -> {
                    directionalityService
                        ?: DirectionalityServiceKT().also { directionalityService = it }
                }
                ServiceTypeKT.StreamingReader -> {
                    streamingReaderService
                        ?: StreamingReaderServiceKT().also { streamingReaderService = it }
                }
                ServiceTypeKT.StreamingVolume -> {
                    streamingVolumeService
                        ?: StreamingVolumeServiceKT().also { streamingVolumeService = it }
                }
                // TapControl has no backing service and no cache field, so this request yields
                // null, which is logged as "null" and returned to the caller.
                ServiceTypeKT.TapControl -> null
            }
            // The name is taken from the runtime class, so the log shows the concrete service
            // class, or the literal text null for TapControl.
            val serviceName = service?.javaClass?.name ?: "null"
            GalvemexImplementationKT.externalLogger?.log(LogSeverityKT.Debug, ServiceFactoryKT::class.java.name, "getByType completed with service class: $serviceName", null)
            // Because T is erased at runtime, this cast checks only against the IServiceKT bound.
            // The caller's choice of T must match the requested type, or the mismatch surfaces
            // where the result is used.
            return service as? T
        }

        /**
         * This function clears all service references.
         */
        @JvmStatic
        fun clearServicesReferences() {
            // Only the factory's own references are dropped; instances already handed out stay
            // usable by whoever holds them. The next getByType for each kind builds a fresh
            // object, distinct from the earlier one.
            volumeService = null
            crosBalanceService = null
            usageService = null
            batteryService = null
            callControlService = null
            doubleTapControlService = null
            equalizerService = null
            programService = null
            customProgramService = null
            speechOptimizationService = null
            advancedSpeechOptimizationService = null
            streamingReaderService = null
            streamingVolumeService = null
            directionalityService = null
        }
    }
}
