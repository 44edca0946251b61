package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Serialized with Gson, so each property is sent under its snake_case key. deviceType defaults to
 * "android" when the caller omits it.
 */
data class DeviceRegisterRequest(
    @SerializedName("activation_code") val activationCode: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("device_type") val deviceType: String = "android",
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("app_version") val appVersion: String,
)
