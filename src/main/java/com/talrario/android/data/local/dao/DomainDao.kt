package com.talrario.android.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talrario.android.data.local.entities.DomainEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DomainDao {
    @Query("SELECT * FROM domains WHERE region = :region")
    fun observeByRegion(region: String): Flow<List<DomainEntity>>

    @Query("SELECT * FROM domains WHERE region = :region")
    suspend fun getByRegion(region: String): List<DomainEntity>

    @Query("SELECT * FROM domains WHERE isUserExclusion = :isUserExclusion")
    suspend fun getExclusions(isUserExclusion: Boolean = true): List<DomainEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(domains: List<DomainEntity>)

    @Delete
    suspend fun delete(domain: DomainEntity)

    @Query("DELETE FROM domains WHERE region = :region")
    suspend fun clearByRegion(region: String)
}
