/*
 * Four constants with no properties; their declaration order fixes their ordinals.
 */
package com.galvemex.health.features.internal

/**
 * The health data a device can log, one per kind of device log.
 */
internal enum class HealthFeature {
    CHARGING,
    USAGE,
    INTERVAL,
    HEART_RATE
}
