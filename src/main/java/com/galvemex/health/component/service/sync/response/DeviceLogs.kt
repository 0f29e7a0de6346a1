/*
 * Groups the logs read from a device; only the charging log is never null.
 */
package com.galvemex.health.component.service.sync.response

internal class DeviceLogs(
    val charging: ChargingPeriodsDeviceLog,
    val usage: UsagePeriodsDeviceLog?,
    val interval: IntervalDeviceLog?,
    val heartRate: HeartRateDeviceLog?,
)
