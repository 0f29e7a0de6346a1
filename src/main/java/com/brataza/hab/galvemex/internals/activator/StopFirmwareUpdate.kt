/*
 * Stops the FirmwareUpdate service through the activator's generic suspending stop.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.enums.SdkServiceType

internal suspend fun SdkServiceActivator.stopFirmwareUpdate() = stop(SdkServiceType.FirmwareUpdate)
