package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.enums.SdkServiceType

/**
 * Stops the Monitoring service through the activator's generic suspending stop.
 */
internal suspend fun SdkServiceActivator.stopMonitoring() = stop(SdkServiceType.Monitoring)
