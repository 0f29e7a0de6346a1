package com.brataza.hab.galvemex.delegates

import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.model.logger.LogDataKT

abstract class LoggerDelegateKT {
    /**
     * All four parameters are non-null, so callers must pass data even for plain messages.
     */
    abstract fun log(severity : LogSeverityKT, source : String, message: String, data: LogDataKT)
}
