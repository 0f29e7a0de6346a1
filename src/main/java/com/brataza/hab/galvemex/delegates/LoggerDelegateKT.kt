package com.brataza.hab.galvemex.delegates

import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.model.logger.LogDataKT

abstract class LoggerDelegateKT {
    /**
     * Severity, source and message are non-null; data is null for plain messages.
     */
    abstract fun log(severity : LogSeverityKT, source : String, message: String, data: LogDataKT? = null)
}
