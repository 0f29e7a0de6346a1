package com.galvemex.health.db.cache.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A set of data read from a device under one fitting; fittingDate holds Converters.instantToString's text.
 */
@Entity(tableName = "cache_device_data_sets")
public final class CacheDeviceDataSetEntity {
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "cache_data_set_id")
  private final long id;

  /**
   * The date is stored as text, so queries compare it as a string.
   */
  @NonNull
  @ColumnInfo(name = "fitting_date")
  private final String fittingDate;

  /**
   * Room reads rows back through this constructor.
   */
  public CacheDeviceDataSetEntity(long id, @NonNull String fittingDate) {
    this.id = id;
    this.fittingDate = fittingDate;
  }

  public long getId() { return id; }

  @NonNull
  public String getFittingDate() { return fittingDate; }
}
