/*
 * Describes one license in detail, mapping each snake_case JSON key to a property, and every
 * property has a Kotlin default value.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * devices_used and used_devices map to two separate Int fields, both starting at 0; expires_at
 * stays a nullable String, and the defaults give plan code basic with status active.
 */
data class LicenseDetailData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("activation_code") val activationCode: String = "",
    @SerializedName("plan_code") val planCode: String = "basic",
    @SerializedName("plan_name") val planName: String = "Базовый",
    @SerializedName("status") val status: String = "active",
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("max_devices") val maxDevices: Int = 1,
    @SerializedName("devices_used") val devicesUsed: Int = 0,
    @SerializedName("is_expired") val isExpired: Boolean = false,
    @SerializedName("days_left") val daysLeft: Int = 0,
    @SerializedName("used_devices") val usedDevices: Int = 0
)
