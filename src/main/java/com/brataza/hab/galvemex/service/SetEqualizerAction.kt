/*
 * Applies new equalizer data to a hearing system as one guarded sequence of steps. It first gets
 * the advanced remote control service from the shared activator and checks canUpdate. Only then
 * does it save the current equalizer data, write the new data, wait for that write, and ask the
 * equalizer service to update the program for the paired devices. A failed program update triggers
 * a rollback to the saved data and returns false, while a refused update returns false without
 * writing anything. Every exception is logged and turned into ServiceExecutionFailed, tagged with
 * the equalizer service's type.
 */
package com.brataza.hab.galvemex.service

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceExecutionFailed
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.models.EqualizerDataKT
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService

/**
 * Writes data to the equalizer and commits it with a program update; false means updates are not
 * allowed or the commit failed.
 */
internal class SetEqualizerAction(
    private val equalizerService: EqualizerServiceKT,
    private val data: EqualizerDataKT,
    private val hearingSystem: HearingSystemKT,
) :
    suspend (Set<PairedDevice>) -> Boolean {
    override suspend operator fun invoke(pairedDevices: Set<PairedDevice>): Boolean {
        try {
            // Passed to the activator for building the advanced remote control service of
            // hearingSystem.
            val factory = AdvancedRemoteControlServiceFactory(hearingSystem)

            // The activator gets both the service type and the factory, and what it returns is the
            // object whose canUpdate flag gates the whole write.
            val service = SdkServiceActivator.Companion.instance.getService(
                SdkServiceType.AdvancedRemoteControl,
                factory
            ) as AdvancedRemoteControlService

            // Updates are only possible in the custom program.
            if (service.canUpdate.value) {
                // Keep the previous equalizer values for a rollback.
                val oldEqualizerData = equalizerService.getEqualizerData()

                // Apply the new values.
                val setEqualizerDataResult = equalizerService.setInternal(data)

                // Wait for completion.
                setEqualizerDataResult.await()

                // Runs only after setInternal has finished, so the program update sees the new
                // values.
                val updateProgramResult = equalizerService.updateProgram(pairedDevices)

                val success = updateProgramResult.await()

                // Example: setInternal completes but updateProgram yields false, so the saved
                // values are passed to the rollback, the error is logged, and false is returned.
                if (!success) {
                    GalvemexImplementationKT.externalLogger?.log(
                        LogSeverityKT.Error,
                        EqualizerServiceKT::class.java.name,
                        " - failure updating equalzier data, cannot update program. Will rollback to previous value.",
                        null
                    )
                    // Restores the values read before setInternal; success stays false unless the
                    // rollback throws.
                    equalizerService.rollbackEqualizerValues(oldEqualizerData)
                }
                return success
            } else {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Error,
                    EqualizerServiceKT::class.java.name,
                    " - failure updating equalzier data, not in custom program",
                    null
                )
                // Nothing was written in this branch, so there is nothing to roll back.
                return false
            }
        } catch (ex: Exception) {
            // Any exception here, from the rollback or the cast included, is logged and rethrown
            // as ServiceExecutionFailed with its message.
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Error,
                EqualizerServiceKT::class.java.name,
                ex.message ?: " - failure updating equalzier data",
                null
            )
            // An exception from either await also ends up here, so a write that fails by throwing
            // never reaches updateProgram and no rollback runs.
            throw ServiceExecutionFailed(equalizerService.serviceType, ex.message)
        }
    }
}
