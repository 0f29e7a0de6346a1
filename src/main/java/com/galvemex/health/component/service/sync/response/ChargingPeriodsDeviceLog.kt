/*
 * An empty class with no constructor parameters, fields or methods.
 */
package com.galvemex.health.component.service.sync.response

internal class ChargingPeriodsDeviceLog
