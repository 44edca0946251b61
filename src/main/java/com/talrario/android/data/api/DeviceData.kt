package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Same JSON shape as DeviceCheckData, with device_id and status.
 */
data class DeviceData(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("status") val status: String
)
