/*
 * Stops the BasicRemoteControl service through the activator's generic suspending stop.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.enums.SdkServiceType

internal suspend fun SdkServiceActivator.stopBasicRemoteControl() = stop(SdkServiceType.BasicRemoteControl)
