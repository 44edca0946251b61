package com.talrario.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talrario.android.data.local.entities.LicenseCacheEntity

/**
 * The cache holds the license last saved; getCached returns the newest row.
 */
@Dao
interface LicenseCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(license: LicenseCacheEntity)

    @Query("SELECT * FROM license_cache ORDER BY cachedAt DESC LIMIT 1")
    suspend fun getCached(): LicenseCacheEntity?

    @Query("DELETE FROM license_cache")
    suspend fun clear()
}
