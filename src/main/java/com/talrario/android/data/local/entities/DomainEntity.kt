package com.talrario.android.data.local.entities

import androidx.room.Entity

/**
 * A domain of a region's list, or a user exclusion (isUserExclusion). Keyed by domain and region,
 * so deleting by entity removes that pair.
 */
@Entity(tableName = "domains", primaryKeys = ["domain", "region"])
data class DomainEntity(
    val domain: String,
    val region: String,
    val isUserExclusion: Boolean = false
)
