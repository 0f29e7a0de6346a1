/*
 * Immutable Room entity that maps a device data set id to a device serial number.
 */
package com.galvemex.health.db.cache.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The device a data set was read from.
 */
@Entity(tableName = "cache_device_descriptions")
public final class CacheDeviceDescriptionEntity {
  @PrimaryKey
  @ColumnInfo(name = "device_data_set_id")
  private final long deviceDataSetId;

  @NonNull
  @ColumnInfo(name = "serial_number")
  private final String serialNumber;

  public CacheDeviceDescriptionEntity(long deviceDataSetId, @NonNull String serialNumber) {
    this.deviceDataSetId = deviceDataSetId;
    this.serialNumber = serialNumber;
  }

  public long getDeviceDataSetId() { return deviceDataSetId; }

  @NonNull
  public String getSerialNumber() { return serialNumber; }
}
