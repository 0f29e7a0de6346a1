/*
 * Checks that StreamSerializableStream writes fixed-width values in its byte order, honours a
 * count when serializing arrays and hands bytes back in order. It also checks that FixedWidthType
 * enforces its bounds and compares by numeric value.
 */
package com.galvemex.communicationtypes.controller.internal

import com.galvemex.communicationtypes.controller.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StreamSerializableStreamTest {
    /**
     * A two-byte type bounded by the Short range.
     */
    private class Int16(value: Number) : FixedWidthType(value, 2, Short.MIN_VALUE, Short.MAX_VALUE)

    @Test
    fun writesValuesInItsByteOrderAndReadsBytesBackInOrder() {
        val stream = StreamSerializableStream()
        /**
         * The count of 2 writes only the first two of the three elements; in the default
         * little-endian order 0x0102 becomes 2,1 and -2 becomes -2,-1.
         */
        stream.serializeArray(arrayOf(Int16(0x0102), Int16(-2), Int16(7)), 2)
        assertArrayEquals(arrayOf<Byte>(2, 1, -2, -1), stream.bytes)
        val bigEndian = StreamSerializableStream(byteOrder = ByteOrder.BIG_ENDIAN)
        bigEndian.serialize(Int16(0x0102))
        assertArrayEquals(arrayOf<Byte>(1, 2), bigEndian.bytes)

        /**
         * Reads consume from the front: taking three leaves one byte, so asking for two throws.
         */
        assertArrayEquals(arrayOf<Byte>(2, 1, -2), stream.getBytes(3))
        assertThrows(IllegalArgumentException::class.java) { stream.getBytes(2) }
        assertArrayEquals(arrayOf<Byte>(-1), stream.getBytes(1))
        /**
         * A count larger than the array also throws.
         */
        assertThrows(Exception::class.java) { stream.serializeArray(arrayOf(Int16(1)), 2) }
    }

    @Test
    fun fixedWidthTypeRefusesValuesOutOfBoundsAndComparesByValue() {
        // 32768 is one past Short.MAX_VALUE.
        assertThrows(IllegalArgumentException::class.java) { Int16(Short.MAX_VALUE + 1) }
        // An Int and a Long of equal value produce equal objects with equal hash codes.
        assertEquals(Int16(-1), Int16(-1L))
        assertEquals(Int16(-1).hashCode(), Int16(-1L).hashCode())
        assertNotEquals(Int16(1), Int16(2))
    }
}
