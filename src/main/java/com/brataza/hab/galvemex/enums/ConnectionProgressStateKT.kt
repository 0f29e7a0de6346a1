/*
 * Connection progress steps, with separate paired states for left, right or both.
 */
package com.brataza.hab.galvemex.enums

enum class ConnectionProgressStateKT {
    DISCONNECTED,
    PAIRING,
    PAIRED_LEFT,
    PAIRED_RIGHT,
    PAIRED_BOTH,
    CONNECTED
}
