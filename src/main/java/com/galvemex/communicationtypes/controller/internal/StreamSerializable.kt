/*
 * Implemented by types that write themselves into a StreamSerializableStream.
 */
package com.galvemex.communicationtypes.controller.internal

public interface StreamSerializable {
    public fun serialize(stream: StreamSerializableStream)
}
