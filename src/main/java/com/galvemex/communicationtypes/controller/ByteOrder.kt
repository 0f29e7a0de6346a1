/*
 * Selects which end of a value's bytes comes first when it is serialized.
 */
package com.galvemex.communicationtypes.controller

public enum class ByteOrder {
    LITTLE_ENDIAN,
    BIG_ENDIAN
}
