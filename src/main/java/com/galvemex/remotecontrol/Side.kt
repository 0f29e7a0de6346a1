/*
 * The two sides a preset can apply to, as listed in applicableSides.
 */
package com.galvemex.remotecontrol

enum class Side {
    LEFT,
    RIGHT
}
