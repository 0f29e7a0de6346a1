/*
 * Log severities declared from Verbose up to Error, in ordinal order.
 */
package com.brataza.hab.galvemex.enums

enum class LogSeverityKT {
    Verbose,
    Debug,
    Info,
    Warning,
    Error
}
