package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.enums.SdkServiceType

/**
 * Stops the RemoteSupport service through the activator's generic suspending stop.
 */
internal suspend fun SdkServiceActivator.stopRemoteSupport() = stop(SdkServiceType.RemoteSupport)
