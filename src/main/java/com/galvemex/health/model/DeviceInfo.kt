/*
 * Identifies a device by its serial number; equality compares that string.
 */
package com.galvemex.health.model

internal data class DeviceInfo(val serialNumber: String)
