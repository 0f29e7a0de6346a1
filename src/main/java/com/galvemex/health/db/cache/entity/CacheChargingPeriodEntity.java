/*
 * Immutable Room entity for one row of cache_charging_periods. All state is set in the constructor
 * and read through getters, so changing a row means building a new entity and passing it to an
 * update. Field names differ from column names, so queries must use the column names.
 */
package com.galvemex.health.db.cache.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.galvemex.health.model.device.HCChargingPeriod;

/**
 * A charging period read from a device and cached until it is synced. An id of 0 lets the database assign one.
 */
@Entity(tableName = "cache_charging_periods")
public final class CacheChargingPeriodEntity {
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "cache_charging_period_id")
  private final long id;

  @ColumnInfo(name = "device_data_set_id")
  private final long deviceDataSetId;

  @ColumnInfo(name = "boot_cycle_id")
  private final long bootCycleId;

  @ColumnInfo(name = "start_time")
  private final long startTime;

  @ColumnInfo(name = "duration")
  private final long duration;

  /**
   * Room's default enum handling stores this value as the constant's name, CHARGING or
   * DISCHARGING.
   */
  @NonNull
  @ColumnInfo(name = "state")
  private final HCChargingPeriod.State state;

  /**
   * The seqNumber field maps to the sequence_number column, and queries filter and sort by that
   * column name.
   */
  @ColumnInfo(name = "sequence_number")
  private final int seqNumber;

  /**
   * Room builds entities through this constructor, matching each parameter to the field of the
   * same name.
   */
  public CacheChargingPeriodEntity(long id, long deviceDataSetId, long bootCycleId, long startTime,
      long duration, @NonNull HCChargingPeriod.State state, int seqNumber) {
    this.id = id;
    this.deviceDataSetId = deviceDataSetId;
    this.bootCycleId = bootCycleId;
    this.startTime = startTime;
    this.duration = duration;
    this.state = state;
    this.seqNumber = seqNumber;
  }

  public long getId() { return id; }

  public long getDeviceDataSetId() { return deviceDataSetId; }

  public long getBootCycleId() { return bootCycleId; }

  public long getStartTime() { return startTime; }

  public long getDuration() { return duration; }

  @NonNull
  public HCChargingPeriod.State getState() { return state; }

  public int getSeqNumber() { return seqNumber; }
}
