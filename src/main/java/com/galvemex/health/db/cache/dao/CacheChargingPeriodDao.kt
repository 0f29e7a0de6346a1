/*
 * Declares access to cached charging periods in blocking and suspend forms: plain, ignoring and
 * replacing inserts, updates, deletion, and a query for a device's sequence-number range. Callers
 * choose the conflict behavior by picking the method.
 */
package com.galvemex.health.db.cache.dao

import com.galvemex.health.db.cache.entity.CacheChargingPeriodEntity
import com.galvemex.health.db.cache.select.SeqNumbersRangeSelect
import java.time.Instant

/**
 * Reads and writes cache_charging_periods; CacheChargingPeriodDao_Impl implements it. Inserts return the new
 * row ids (-1 for a row an ignoring insert skipped), updates the number of rows changed.
 */
abstract class CacheChargingPeriodDao {
    abstract fun insert(e: CacheChargingPeriodEntity): Long

    abstract fun insert(e: List<@JvmWildcard CacheChargingPeriodEntity>): List<Long>

    abstract fun insertOrIgnore(e: CacheChargingPeriodEntity): Long

    abstract fun insertOrIgnore(e: List<@JvmWildcard CacheChargingPeriodEntity>): List<Long>

    abstract fun insertOrReplace(e: CacheChargingPeriodEntity): Long

    abstract fun insertOrReplace(e: List<@JvmWildcard CacheChargingPeriodEntity>): List<Long>

    abstract fun update(e: CacheChargingPeriodEntity): Int

    abstract fun update(vararg e: CacheChargingPeriodEntity): Int

    abstract fun delete(e: List<@JvmWildcard CacheChargingPeriodEntity>)

    abstract suspend fun insertSuspend(e: CacheChargingPeriodEntity): Long

    abstract suspend fun insertSuspend(e: List<@JvmWildcard CacheChargingPeriodEntity>): List<Long>

    abstract suspend fun insertOrIgnoreSuspend(e: CacheChargingPeriodEntity): Long

    abstract suspend fun insertOrIgnoreSuspend(e: List<@JvmWildcard CacheChargingPeriodEntity>): List<Long>

    /**
     * Insert-or-update exists only as a suspend function, with no blocking counterpart.
     */
    abstract suspend fun insertOrUpdateSuspend(e: CacheChargingPeriodEntity): Long

    abstract suspend fun updateSuspend(e: CacheChargingPeriodEntity): Int

    /**
     * The result is nullable, so callers must handle a null select as well as null oldest and
     * newest values.
     */
    abstract suspend fun getSeqNumbersRange(serialNumber: String, fittingDate: Instant): SeqNumbersRangeSelect?
}
