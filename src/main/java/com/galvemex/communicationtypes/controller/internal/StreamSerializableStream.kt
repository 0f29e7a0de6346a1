/*
 * Holds one byte buffer that writes append to and reads consume from the front. serialize hands
 * the stream to the type, which writes back through put, and readPosition moves only on getBytes.
 */
package com.galvemex.communicationtypes.controller.internal

import com.galvemex.communicationtypes.controller.ByteOrder

public class StreamSerializableStream (inputBytes: Array<Byte> = arrayOf<Byte>(), internal val byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN) {
    private var buffer: ByteArray = inputBytes.toByteArray()
    private var readPosition: Int = 0

    public val bytes: Array<Byte>
        get() = buffer.toTypedArray()

    public fun <T : StreamSerializable> serializeArray(types: Array<T>, count: Int) {
        if (count > types.size) {
            throw Exception("Failed to serialize array, reason: count is larger that types size")
        }
        // For example, count 2 with a three-element array writes only the first two elements.
        serializeArray(types.sliceArray(0..<count))
    }

    public fun <T : StreamSerializable> serializeArray(types: Array<T>) {
        for (type in types) {
            serialize(type)
        }
    }

    public fun <T : StreamSerializable> serialize(type: T) {
        type.serialize(this);
    }

    public fun put(bytes: Array<Byte>) {
        buffer = buffer + bytes.toByteArray()
    }

    public fun getBytes (sizeBytes: Int): Array<Byte> {
        // With 10 bytes and readPosition 8, asking for 3 throws and leaves readPosition unchanged.
        if (sizeBytes > buffer.size - readPosition) {
            throw IllegalArgumentException()
        }
        val bytes = buffer.slice(readPosition..<readPosition + sizeBytes).toTypedArray()
        readPosition += sizeBytes

        return bytes
    }
}
