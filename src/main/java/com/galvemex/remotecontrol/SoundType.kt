/*
 * Reported for each preset and copied into the automat feature when it updates.
 */
package com.galvemex.remotecontrol

/**
 * The sound environment an automatic program has classified.
 */
enum class SoundType {
    UNDEFINED,
    QUIET,
    SPEECH,
    NOISE,
    MUSIC
}
