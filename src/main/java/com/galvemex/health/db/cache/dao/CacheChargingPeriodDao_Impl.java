/*
 * Stores, updates and deletes charging-period rows in the cache_charging_periods table, and reads
 * the oldest and newest sequence number for one device serial number and fitting date. Five
 * statement adapters, built once in the constructor against the shared database, each hold one SQL
 * statement and bind an entity's seven columns, or only its id for deletion. Every write method
 * picks one adapter and wraps it in a transaction. The blocking variants run on the caller's
 * thread, while the suspend variants hand the same work to CoroutinesRoom.execute and resume
 * through the continuation. The state enum is stored as its name text, and the fitting date is
 * turned into text by a Converters instance before binding.
 */
package com.galvemex.health.db.cache.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvemex.health.db.cache.entity.CacheChargingPeriodEntity;
import com.galvemex.health.db.cache.select.SeqNumbersRangeSelect;
import com.galvemex.health.db.converters.Converters;
import com.galvemex.health.model.device.HCChargingPeriod;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CacheChargingPeriodDao_Impl extends CacheChargingPeriodDao {
  // Database shared by every adapter and query; all transactions here begin and end on it.
  private final RoomDatabase __db;

  // Turns the fitting date Instant into the text form compared in getSeqNumbersRange.
  private final Converters converters = new Converters();

  // Used by insert and insertSuspend.
  private final EntityInsertionAdapter<CacheChargingPeriodEntity> __insertionAdapter;

  // Used by the insertOrIgnore and insertOrIgnoreSuspend variants.
  private final EntityInsertionAdapter<CacheChargingPeriodEntity> __insertOrIgnoreAdapter;

  // Used by insertOrReplace and insertOrUpdateSuspend.
  private final EntityInsertionAdapter<CacheChargingPeriodEntity> __insertOrReplaceAdapter;

  // Used only by delete.
  private final EntityDeletionOrUpdateAdapter<CacheChargingPeriodEntity> __deletionAdapter;

  // Used by update and updateSuspend.
  private final EntityDeletionOrUpdateAdapter<CacheChargingPeriodEntity> __updateAdapter;

  public CacheChargingPeriodDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR ABORT makes a row that clashes with a unique or primary key throw; because
    // setTransactionSuccessful is then skipped, endTransaction rolls back the whole call.
    // nullif(?, 0) stores an id of 0 as NULL, so an entity that has not been saved yet does not
    // insert a literal key of 0.
    this.__insertionAdapter = new EntityInsertionAdapter<CacheChargingPeriodEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `cache_charging_periods` (`cache_charging_period_id`,`device_data_set_id`,`boot_cycle_id`,`start_time`,`duration`,`state`,`sequence_number`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CacheChargingPeriodEntity value) {
        // Binding order must follow the column list in createQuery: id, data set, boot cycle,
        // start time, duration, state, sequence number.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDeviceDataSetId());
        stmt.bindLong(3, value.getBootCycleId());
        stmt.bindLong(4, value.getStartTime());
        stmt.bindLong(5, value.getDuration());
        // State is the only text column; stateEnumToString throws for a value it does not map, so
        // the insert fails before it executes.
        stmt.bindString(6, CacheChargingPeriodDao_Impl.this.stateEnumToString(value.getState()));
        stmt.bindLong(7, value.getSeqNumber());
      }
    };
    // OR IGNORE skips a conflicting row without an error, and the id reported for that row is -1
    // rather than the id of the row already stored.
    this.__insertOrIgnoreAdapter = new EntityInsertionAdapter<CacheChargingPeriodEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `cache_charging_periods` (`cache_charging_period_id`,`device_data_set_id`,`boot_cycle_id`,`start_time`,`duration`,`state`,`sequence_number`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CacheChargingPeriodEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDeviceDataSetId());
        stmt.bindLong(3, value.getBootCycleId());
        stmt.bindLong(4, value.getStartTime());
        stmt.bindLong(5, value.getDuration());
        stmt.bindString(6, CacheChargingPeriodDao_Impl.this.stateEnumToString(value.getState()));
        stmt.bindLong(7, value.getSeqNumber());
      }
    };
    // OR REPLACE deletes the row that conflicts on a unique key and inserts the new one in its
    // place, so the returned id belongs to the newly written row.
    this.__insertOrReplaceAdapter = new EntityInsertionAdapter<CacheChargingPeriodEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `cache_charging_periods` (`cache_charging_period_id`,`device_data_set_id`,`boot_cycle_id`,`start_time`,`duration`,`state`,`sequence_number`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CacheChargingPeriodEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDeviceDataSetId());
        stmt.bindLong(3, value.getBootCycleId());
        stmt.bindLong(4, value.getStartTime());
        stmt.bindLong(5, value.getDuration());
        stmt.bindString(6, CacheChargingPeriodDao_Impl.this.stateEnumToString(value.getState()));
        stmt.bindLong(7, value.getSeqNumber());
      }
    };
    // Deletion matches on the primary key alone; the entity's other fields are not consulted.
    this.__deletionAdapter = new EntityDeletionOrUpdateAdapter<CacheChargingPeriodEntity>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `cache_charging_periods` WHERE `cache_charging_period_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CacheChargingPeriodEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Rewrites every column of the row whose key equals the entity's id; OR ABORT makes a
    // constraint clash throw and roll back.
    this.__updateAdapter = new EntityDeletionOrUpdateAdapter<CacheChargingPeriodEntity>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `cache_charging_periods` SET `cache_charging_period_id` = ?,`device_data_set_id` = ?,`boot_cycle_id` = ?,`start_time` = ?,`duration` = ?,`state` = ?,`sequence_number` = ? WHERE `cache_charging_period_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CacheChargingPeriodEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDeviceDataSetId());
        stmt.bindLong(3, value.getBootCycleId());
        stmt.bindLong(4, value.getStartTime());
        stmt.bindLong(5, value.getDuration());
        stmt.bindString(6, CacheChargingPeriodDao_Impl.this.stateEnumToString(value.getState()));
        stmt.bindLong(7, value.getSeqNumber());
        // The id is bound twice: slot 1 sets the key to itself and slot 8 selects the row in
        // WHERE, so an entity with id 42 updates row 42 and leaves its key at 42.
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public Object insertSuspend(final List<? extends CacheChargingPeriodEntity> e,
      Continuation<? super List<Long>> $completion) {
    // Passing true runs the callable inside a transaction away from the caller's thread, and the
    // continuation receives one id per entity in list order.
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        // This begin/commit pair nests inside that transaction; if the adapter throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row, so a list
        // is stored whole or not at all.
        __db.beginTransaction();
        try {
          List<Long> _result = __insertionAdapter.insertAndReturnIdsList(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertSuspend(final CacheChargingPeriodEntity e,
      Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the new row id; a key conflict throws instead of returning.
          Long _result = __insertionAdapter.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertOrIgnoreSuspend(final CacheChargingPeriodEntity e,
      Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // A conflicting entity is skipped and reported as -1.
          Long _result = __insertOrIgnoreAdapter.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertOrIgnoreSuspend(final List<? extends CacheChargingPeriodEntity> e,
      Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Ignored entries come back as -1 at their own positions, e.g. three entities where the
          // second clashes yield [id1, -1, id3].
          List<Long> _result = __insertOrIgnoreAdapter.insertAndReturnIdsList(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Goes through the REPLACE adapter, so a row with the same key is deleted and written again
  // rather than changed in place.
  @Override
  public Object insertOrUpdateSuspend(final CacheChargingPeriodEntity e,
      Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          Long _result = __insertOrReplaceAdapter.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public long insert(final CacheChargingPeriodEntity e) {
    // Blocking calls must not run while a suspending transaction is open on this database; the
    // check throws in that case before any statement runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapter.insertAndReturnId(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends CacheChargingPeriodEntity> e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapter.insertAndReturnIdsList(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrIgnore(final CacheChargingPeriodEntity e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns -1 when the row is skipped because of a conflict.
      long _result = __insertOrIgnoreAdapter.insertAndReturnId(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertOrIgnore(final List<? extends CacheChargingPeriodEntity> e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertOrIgnoreAdapter.insertAndReturnIdsList(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOrReplace(final CacheChargingPeriodEntity e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the id of the row written, whether it was new or replaced an existing one.
      long _result = __insertOrReplaceAdapter.insertAndReturnId(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertOrReplace(final List<? extends CacheChargingPeriodEntity> e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertOrReplaceAdapter.insertAndReturnIdsList(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends CacheChargingPeriodEntity> e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The DELETE runs once per entity; ids missing from the table delete nothing and raise no
      // error, and an empty list does nothing.
      __deletionAdapter.handleMultiple(e);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final CacheChargingPeriodEntity e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the count of rows changed: 0 when no row has the entity's id, otherwise 1.
      int _result = __updateAdapter.handle(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final CacheChargingPeriodEntity... e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple sums the per-entity counts, e.g. three entities of which two exist return
      // 2; no arguments return 0.
      int _result = __updateAdapter.handleMultiple(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object updateSuspend(final CacheChargingPeriodEntity e,
      Continuation<? super Integer> $completion) {
    // Same single-row update as the blocking version, run in a transaction away from the caller's
    // thread and resumed with the changed-row count.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          int _result = __updateAdapter.handle(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Finds the lowest and highest sequence_number among the charging periods of one device's data
  // set, matched by serial number and fitting date, and resumes with them as a
  // SeqNumbersRangeSelect.
  @Override
  public Object getSeqNumbersRange(final String serialNumber, final Instant fittingDate,
      Continuation<? super SeqNumbersRangeSelect> $completion) {
    // Both joins key on the period's data set id, so a period counts only when its data set has
    // the given fitting date and also has a description with the given serial number.
    final String _sql = "\n"
        + "            SELECT      MIN(sequence_number) AS oldest_seq_number, MAX(sequence_number) AS newest_seq_number \n"
        + "            FROM        cache_charging_periods\n"
        + "            INNER JOIN  cache_device_data_sets \n"
        + "            ON          cache_charging_periods.device_data_set_id = cache_device_data_sets.cache_data_set_id\n"
        + "            INNER JOIN  cache_device_descriptions \n"
        + "            ON          cache_charging_periods.device_data_set_id = cache_device_descriptions.device_data_set_id\n"
        + "            WHERE       cache_device_descriptions.serial_number = ?\n"
        + "            AND         cache_device_data_sets.fitting_date = ?\n"
        + "        ";
    // The statement is sized for the two placeholders; it is handed back with release in the
    // finally block once the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null serial number is bound as SQL NULL; since = NULL matches no row, both aggregates then
    // come back NULL.
    if (serialNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialNumber);
    }
    _argIndex = 2;
    // Fitting dates are compared as the text from instantToString, so stored values only match if
    // they were written in that same form; a null result is bound as NULL and matches nothing.
    final String _tmp = converters.instantToString(fittingDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Cancelling the coroutine signals this object, which can stop the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read without opening a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SeqNumbersRangeSelect>() {
      @Override
      public SeqNumbersRangeSelect call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final SeqNumbersRangeSelect _result;
          // An aggregate query without GROUP BY returns exactly one row, so with no matches the
          // result holds two nulls rather than being null; sequence numbers 5, 9 and 12 give
          // oldest 5 and newest 12.
          if(_cursor.moveToFirst()) {
            final Integer _tmpOldestSeqNumber;
            if (_cursor.isNull(0)) {
              _tmpOldestSeqNumber = null;
            } else {
              _tmpOldestSeqNumber = _cursor.getInt(0);
            }
            final Integer _tmpNewestSeqNumber;
            if (_cursor.isNull(1)) {
              _tmpNewestSeqNumber = null;
            } else {
              _tmpNewestSeqNumber = _cursor.getInt(1);
            }
            _result = new SeqNumbersRangeSelect(_tmpOldestSeqNumber,_tmpNewestSeqNumber);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement run even when reading fails or the
          // query is cancelled.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list; the Converters this class needs is created directly as a field instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // CHARGING and DISCHARGING map to their own names; any other constant throws
  // IllegalArgumentException, and a null state throws NullPointerException from the switch itself.
  private String stateEnumToString(HCChargingPeriod.State _value) {
    switch (_value) {
      case CHARGING:
      return "CHARGING";
      case DISCHARGING:
      return "DISCHARGING";
      default:
      throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }
}
