/*
 * Converts SDK logging types into this library's own: it maps a severity value and turns a LogData
 * array into a list of LogItemKT. Both are companion functions and need no instance.
 */
package com.brataza.hab.galvemex.internals.xfm

import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.model.logger.LogItemKT
import com.galvemex.mobilesdk.requiredinterface.LogData
import com.galvemex.mobilesdk.requiredinterface.MessageSeverity

internal class InternalModelXform {

    companion object {

        /**
         * This when has no else branch, so adding a MessageSeverity constant stops compilation
         * until it is mapped here.
         */
        fun fromMessageSeverityToLogSeverityKT(severity: MessageSeverity): LogSeverityKT =

            when (severity) {

                MessageSeverity.INFO -> LogSeverityKT.Info

                MessageSeverity.DEBUG -> LogSeverityKT.Debug

                MessageSeverity.ERROR -> LogSeverityKT.Error

                MessageSeverity.VERBOSE -> LogSeverityKT.Verbose

                MessageSeverity.WARNING -> LogSeverityKT.Warning
            }

        /**
         * Keeps the array's order, and an empty array gives an empty ArrayList.
         */
        fun fromLogDatasToLogItemKTs(logDataArray: Array<LogData>): ArrayList<LogItemKT> =

            logDataArray.map { fromLogDataToLogItem(it) }.toCollection(ArrayList())

        private fun fromLogDataToLogItem(logData: LogData): LogItemKT = LogItemKT(logData.key, logData.value)
    }
}
