package com.talrario.android.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.talrario.android.data.local.dao.DomainDao
import com.talrario.android.data.local.dao.LicenseCacheDao
import com.talrario.android.data.local.dao.TrafficLogDao
import com.talrario.android.data.local.entities.DomainEntity
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.data.local.entities.TrafficLogEntity

@Database(
    entities = [DomainEntity::class, LicenseCacheEntity::class, TrafficLogEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun domainDao(): DomainDao
    abstract fun licenseCacheDao(): LicenseCacheDao
    abstract fun trafficLogDao(): TrafficLogDao

    companion object {
        const val NAME = "talrario.db"
    }
}
