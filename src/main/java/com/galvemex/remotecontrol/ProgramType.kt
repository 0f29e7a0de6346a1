/*
 * The two program types a ProgramInstanceKey can hold.
 */
package com.galvemex.remotecontrol

enum class ProgramType {
    AUTO,
    MANUAL
}
