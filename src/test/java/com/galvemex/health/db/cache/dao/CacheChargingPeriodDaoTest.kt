/*
 * Tests the charging-period DAO on an in-memory Room database, using each insert, ignore, replace,
 * update and delete variant, then reads the sequence-number range for one device under one
 * fitting. Parent data-set and description rows are inserted with raw SQL first, so periods can be
 * linked to devices.
 */
package com.galvemex.health.db.cache.dao

import androidx.room.Room
import com.galvemex.health.db.cache.CacheDatabase
import com.galvemex.health.db.cache.entity.CacheChargingPeriodEntity
import com.galvemex.health.db.cache.select.SeqNumbersRangeSelect
import com.galvemex.health.model.device.HCChargingPeriod
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheChargingPeriodDaoTest {
    /**
     * allowMainThreadQueries lets the test call the DAO directly; the database is rebuilt for each
     * test instance and closed afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CacheDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.cacheChargingPeriodDao()

    @After
    fun close() = db.close()

    /**
     * id 0 lets Room assign the next id, and the timestamp is 1000 times seq.
     */
    private fun period(seq: Int, id: Long = 0, set: Long = 1) =
        CacheChargingPeriodEntity(id, set, 7, 1000L * seq, 60, HCChargingPeriod.State.CHARGING, seq)

    @Test
    fun writesPeriodsAndReadsTheDevicesRange() = runBlocking {
        val fitting = Instant.parse("2024-03-01T10:00:00Z")
        // Set 1 is SN1 under this fitting; set 2 is SN1 under another, set 3 another device.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO cache_device_data_sets VALUES (?, ?), (?, ?), (?, ?)",
            arrayOf<Any>(1, fitting.toString(), 2, "2023-01-01T00:00:00Z", 3, fitting.toString()))
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO cache_device_descriptions VALUES (?, ?), (?, ?), (?, ?)", arrayOf<Any>(1, "SN1", 2, "SN1", 3, "SN2"))

        // Ids are assigned 1, 2, 3 in insert order.
        assertEquals(1L, dao.insert(period(5)))
        assertEquals(listOf(2L, 3L), dao.insert(listOf(period(3), period(9))))
        // id 1 already exists, so the ignored insert returns -1.
        assertEquals(-1L, dao.insertOrIgnore(period(4, id = 1)))
        // These rows belong to sets 2 and 3 and must stay out of the range query.
        assertEquals(listOf(4L, 5L), dao.insertOrIgnore(listOf(period(1, set = 2), period(40, set = 3))))
        assertEquals(1L, dao.insertOrReplace(period(6, id = 1)))
        assertEquals(listOf(6L), dao.insertOrReplace(listOf(period(50, set = 2))))
        assertEquals(1, dao.update(period(2, id = 2)))
        // Only id 3 exists, so one row changes and the missing id 99 is skipped.
        assertEquals(1, dao.update(period(8, id = 3), period(0, id = 99)))
        dao.delete(listOf(period(8, id = 3)))
        // Set 1 now holds id 1 with seq 6 and id 2 with seq 2 (id 3 was deleted), giving the range
        // 2 to 6.
        assertEquals(SeqNumbersRangeSelect(2, 6), dao.getSeqNumbersRange("SN1", fitting))

        assertEquals(7L, dao.insertSuspend(period(7)))
        assertEquals(listOf(8L), dao.insertSuspend(listOf(period(11))))
        assertEquals(listOf(9L), dao.insertOrIgnoreSuspend(listOf(period(12))))
        assertEquals(10L, dao.insertOrIgnoreSuspend(period(13)))
        assertEquals(10L, dao.insertOrUpdateSuspend(period(1, id = 10)))
        assertEquals(1, dao.updateSuspend(period(14, id = 8)))
        // Set 1 now has seqs 6, 2, 7, 14, 12 and 1 (id 10 was rewritten to 1), so the range is 1
        // to 14.
        assertEquals(SeqNumbersRangeSelect(1, 14), dao.getSeqNumbersRange("SN1", fitting))
    }
}
