package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * The server supplies maxDevices and usedDevices. They are stored as received and not checked
 * against the length of devices.
 */
data class DevicesData(
    @SerializedName("devices") val devices: List<DeviceInfo>,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("used_devices") val usedDevices: Int,
)
