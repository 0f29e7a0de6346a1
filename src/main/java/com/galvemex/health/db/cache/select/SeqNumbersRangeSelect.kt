package com.galvemex.health.db.cache.select

/**
 * The oldest and newest sequence numbers of a device's cached periods; both are null when none is cached.
 */
data class SeqNumbersRangeSelect(val oldest: Int?, val newest: Int?)
