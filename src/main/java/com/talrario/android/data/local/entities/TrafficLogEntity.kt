package com.talrario.android.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Traffic of one day ("yyyy-MM-dd") on one plan kind (free or paid).
 */
@Entity(tableName = "traffic_log")
data class TrafficLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val bytesDownloaded: Long,
    val bytesUploaded: Long,
    val protocol: String,
    val synced: Boolean,
    val isFreePlan: Boolean
)
