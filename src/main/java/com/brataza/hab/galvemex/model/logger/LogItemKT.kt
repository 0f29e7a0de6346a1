package com.brataza.hab.galvemex.model.logger

/** One key and value of a log entry's data. */
data class LogItemKT(val key: String, val value: String)
