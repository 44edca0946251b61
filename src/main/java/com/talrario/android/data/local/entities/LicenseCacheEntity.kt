package com.talrario.android.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The license cached on the device; planType holds the PlanType enum name.
 */
@Entity(tableName = "license_cache")
data class LicenseCacheEntity(
    @PrimaryKey val activationCode: String,
    val planName: String,
    val planType: String,
    val expiresAt: Long,
    val deviceLimit: Int,
    val activeDevices: Int,
    val cachedAt: Long = System.currentTimeMillis()
)
