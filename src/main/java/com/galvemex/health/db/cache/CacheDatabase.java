/*
 * Room database holding three cache tables: charging periods, device data sets and device
 * descriptions. Schema version 1 is not exported. Callers reach charging-period rows through
 * cacheChargingPeriodDao.
 */
package com.galvemex.health.db.cache;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.galvemex.health.db.cache.dao.CacheChargingPeriodDao;
import com.galvemex.health.db.cache.dao.CacheChargingPeriodDao_Impl;
import com.galvemex.health.db.cache.entity.CacheChargingPeriodEntity;
import com.galvemex.health.db.cache.entity.CacheDeviceDataSetEntity;
import com.galvemex.health.db.cache.entity.CacheDeviceDescriptionEntity;

/**
 * The cache of health data read from devices. Its DAO is the given CacheChargingPeriodDao_Impl, so the accessor
 * is not abstract and Room generates no DAO of its own.
 */
@Database(
    entities = {CacheChargingPeriodEntity.class, CacheDeviceDataSetEntity.class, CacheDeviceDescriptionEntity.class},
    version = 1,
    exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {
  // Each call builds a new DAO bound to this database; the instance is not cached.
  public CacheChargingPeriodDao cacheChargingPeriodDao() {
    return new CacheChargingPeriodDao_Impl(this);
  }
}
