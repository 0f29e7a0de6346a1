/*
 * Four coarse connection states, with UNKNOWN at ordinal zero and CONNECTED last.
 */
package com.brataza.hab.galvemex.enums

enum class ConnectionStateKT{
    UNKNOWN,
    DISCONNECTED,
    PAIRED,
    CONNECTED
}
