/*
 * Holds the Instant-to-text conversion used for stored dates; null stays null.
 */
package com.galvemex.health.db.converters

import java.time.Instant

/**
 * Stores an Instant as its ISO-8601 text.
 */
class Converters {
    fun instantToString(instant: Instant?): String? = instant?.toString()
}
