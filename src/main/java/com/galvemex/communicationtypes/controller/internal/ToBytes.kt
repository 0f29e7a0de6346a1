/*
 * Converts a number into size bytes in the chosen order.
 */
package com.galvemex.communicationtypes.controller.internal

import com.galvemex.communicationtypes.controller.ByteOrder

/**
 * The low size bytes of value in byteOrder (two's complement for negative values).
 */
internal fun toBytes(value: Number, size: Int, byteOrder: ByteOrder): Array<Byte> {
    val longValue = value.toLong()
    // Example: 258 with size 2 gives [2, 1], which is reversed to [1, 2] for big endian.
    val littleEndian = Array(size) { index -> (longValue shr (8 * index)).toByte() }
    return if (byteOrder == ByteOrder.LITTLE_ENDIAN) littleEndian else littleEndian.reversedArray()
}
