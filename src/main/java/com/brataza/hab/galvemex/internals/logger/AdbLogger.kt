/*
 * Writes SDK log entries to Android logcat under one fixed tag. Both public methods flatten their
 * arguments into a single string and hand it to a private helper, which picks the logcat level
 * from the severity.
 */
package com.brataza.hab.galvemex.internals.logger

import android.util.Log
import com.galvemex.mobilesdk.requiredinterface.LogData
import com.galvemex.mobilesdk.requiredinterface.Logger
import com.galvemex.mobilesdk.requiredinterface.MessageSeverity

class AdbLogger : Logger {
    companion object{
        private const val TAG = "ALogger"
    }
    override fun logMessage(severity: MessageSeverity, source: String, message: String) {
        logMessage(severity, "source: $source message: $message")
    }

    override fun logData(severity: MessageSeverity, source: String, data: Array<LogData>) {
        // Each entry becomes key=value, and joinToString separates entries with ", ". For example,
        // entries a=1 and b=2 from source S give "source: S data: a=1, b=2".
        logMessage(severity, "source: $source data: ${data.joinToString { "${it.key}=${it.value}" }}")
    }

    private fun logMessage(severity: MessageSeverity, msg: String) {
        // Severities other than these five fall to the empty else branch and produce no output.
        when (severity) {
            MessageSeverity.VERBOSE -> {
                Log.v(TAG, msg)
            }
            MessageSeverity.DEBUG -> {
                Log.d(TAG, msg)
            }
            MessageSeverity.INFO -> {
                Log.i(TAG, msg)
            }
            MessageSeverity.WARNING -> {
                Log.w(TAG, msg)
            }
            MessageSeverity.ERROR -> {
                Log.e(TAG, msg)
            }
            else -> {}
        }
    }
}
