/*
 * Two device sides, Left at ordinal zero and Right at one.
 */
package com.brataza.hab.galvemex.enums

enum class DeviceSideKt {
    Left,
    Right
}
