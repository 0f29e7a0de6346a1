/*
 * Base for numeric values of a fixed byte width: construction rejects out-of-range values, and
 * serialize writes rawValue as size bytes in the stream's byte order.
 */
package com.galvemex.communicationtypes.controller.internal

import kotlinx.serialization.Contextual

@kotlinx.serialization.Serializable
public abstract class FixedWidthType(
    @Contextual public val rawValue: Number, internal val size: Int, @Contextual internal val minValue: Number, @Contextual internal val maxValue: Number
) : StreamSerializable {
    init {
        // Bounds are checked as Long, so fractions are truncated first; with min 0 and max 255, a
        // raw value of 256 throws IllegalArgumentException.
        require((minValue.toLong() <= rawValue.toLong() && rawValue.toLong() <= maxValue.toLong()), lazyMessage = {"Failed to init the type with value (${rawValue}), reason: rawValue overflew/underflew allowable limit of (${minValue}, ${maxValue})"})
    }

    override fun serialize(stream: StreamSerializableStream) {
        stream.put(toBytes(rawValue, size, stream.byteOrder))
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        // Only the value, as Long, is compared (and hashed), so types of different size or subclass holding 5 are equal.
        return if (other is FixedWidthType) (rawValue.toLong() == other.rawValue.toLong()) else false
    }

    override fun hashCode(): Int {
        return rawValue.toLong().hashCode()
    }
}
