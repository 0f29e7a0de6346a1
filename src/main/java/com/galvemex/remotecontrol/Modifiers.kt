/*
 * The three modifiers whose step counts ModifierLevels can record.
 */
package com.galvemex.remotecontrol

enum class Modifiers {
    VC_VOLUME,
    CROS_BALANCE,
    PROGRESSIVE_LEVELS
}
