/*
 * Hands SDK log calls to the logger stored in GalvemexImplementationKT.externalLogger.
 * InternalModelXform converts the severity first. Plain messages are sent with null data. Data
 * entries are converted into items, wrapped in LogDataKT and sent with the same severity and
 * source.
 */
package com.brataza.hab.galvemex.internals.logger

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.internals.xfm.InternalModelXform
import com.brataza.hab.galvemex.model.logger.LogDataKT
import com.galvemex.mobilesdk.requiredinterface.LogData
import com.galvemex.mobilesdk.requiredinterface.Logger
import com.galvemex.mobilesdk.requiredinterface.MessageSeverity

class BridgeLogger : Logger {
    companion object {
        private const val TAG = "ALogger"
    }

    /**
     * Nothing is logged while GalvemexImplementationKT.externalLogger is null, though the severity
     * is still mapped.
     */
    override fun logMessage(severity: MessageSeverity, source: String, message: String) {
        InternalModelXform.fromMessageSeverityToLogSeverityKT(severity).also { logSeverity ->
            GalvemexImplementationKT.externalLogger?.log(
                severity = logSeverity,
                source = source,
                message = message,
                data = null
            )
        }
    }

    override fun logData(severity: MessageSeverity, source: String, data: Array<LogData>) {
        // The entries are converted and wrapped before externalLogger is read. That work is done
        // even when no external logger is set.
        InternalModelXform.fromMessageSeverityToLogSeverityKT(severity).also { logSeverity ->
            InternalModelXform.fromLogDatasToLogItemKTs(data).let { logItems ->
                LogDataKT(
                    items = logItems
                )
            }.also { renderedLogData ->
                GalvemexImplementationKT.externalLogger?.log(
                    severity = logSeverity,
                    source = source,
                    message = source,
                    data = renderedLogData
                )
            }
        }
    }
}
