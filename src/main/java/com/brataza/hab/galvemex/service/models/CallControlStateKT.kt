/*
 * Enumerates call control states; CallControlDataKT holds one per instrument side.
 */
package com.brataza.hab.galvemex.service.models

/**
 *  Call control enum
 */
enum class CallControlStateKT {
    NOT_STARTED,
    READING,
    ENABLED,
    DISABLED,
    MISMATCH,
    NOT_AVAILABLE,
    ERROR
}
