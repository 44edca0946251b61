/*
 * Holds a license record read by Gson, with each property bound to its snake_case JSON key through
 * @SerializedName.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * expiresAt is a Long here, while LicenseDetailData keeps expires_at as a nullable String;
 * accessToken defaults to null and valid to true.
 */
data class LicenseData(
    @SerializedName("activation_code") val activationCode: String,
    @SerializedName("plan_name") val planName: String,
    @SerializedName("plan_type") val planType: String,
    @SerializedName("expires_at") val expiresAt: Long,
    @SerializedName("device_limit") val deviceLimit: Int,
    @SerializedName("active_devices") val activeDevices: Int,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("valid") val valid: Boolean = true
)
