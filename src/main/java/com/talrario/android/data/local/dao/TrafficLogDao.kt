package com.talrario.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talrario.android.data.local.entities.TrafficLogEntity

@Dao
interface TrafficLogDao {
    @Query("SELECT * FROM traffic_log WHERE date = :date AND isFreePlan = :isFreePlan LIMIT 1")
    suspend fun getByDate(date: String, isFreePlan: Boolean): TrafficLogEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: TrafficLogEntity)

    @Query("DELETE FROM traffic_log WHERE date < :date")
    suspend fun deleteOlderThan(date: String)

    @Query("SELECT * FROM traffic_log WHERE synced = :synced")
    suspend fun getUnsynced(synced: Boolean = false): List<TrafficLogEntity>

    @Query("UPDATE traffic_log SET synced = :synced WHERE id = :id")
    suspend fun markSynced(id: Long, synced: Boolean = true)

    @Query("DELETE FROM traffic_log WHERE date = :date AND isFreePlan = :isFreePlan")
    suspend fun deleteByDate(date: String, isFreePlan: Boolean)
}
