/*
 * Wraps the activator's stop, so callers can stop the AdvancedRemoteControl SDK service with a
 * suspend call that takes no parameters.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.enums.SdkServiceType

/**
 * Delegates to the activator, stopping only the AdvancedRemoteControl service type.
 */
internal class StopAdvancedRemoteControl(private val activator: SdkServiceActivator) {

    suspend fun invoke() = activator.stop(SdkServiceType.AdvancedRemoteControl)
}
