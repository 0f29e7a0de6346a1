/*
 * Fans each log call out to several loggers. Each forward is launched as its own coroutine in the
 * supplied scope, so the caller does not wait for any logger to finish.
 */
package com.brataza.hab.galvemex.internals.logger

import com.galvemex.mobilesdk.requiredinterface.LogData
import com.galvemex.mobilesdk.requiredinterface.Logger
import com.galvemex.mobilesdk.requiredinterface.MessageSeverity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Forwards every entry to each of the given loggers, one coroutine per logger. */
class CombinedLogger(
    private val scope: CoroutineScope,
    private vararg val loggers: Logger
) : Logger {
    override fun logMessage(severity: MessageSeverity, source: String, message: String) {
        // ensureActive throws CancellationException once the scope is cancelled. A call after
        // cancellation fails in the caller, and loggers after that point receive nothing.
        loggers.forEach { logger ->
            scope.ensureActive()
            scope.launch {
                logger.logMessage(severity, source, message)
            }
        }
    }

    override fun logData(severity: MessageSeverity, source: String, data: Array<LogData>) {
        loggers.forEach { logger ->
            scope.ensureActive()
            scope.launch {
                // The same data array is handed to every launched coroutine. Changing it after the
                // call can alter what later-running loggers see.
                logger.logData(severity, source, data)
            }
        }
    }
}
