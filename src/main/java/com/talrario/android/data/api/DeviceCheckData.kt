package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Device id and status, read from "device_id" and "status".
 */
data class DeviceCheckData(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("status") val status: String
)
