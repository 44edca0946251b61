package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * The server's is_active is an integer flag, decoded into isActiveRaw.
 */
data class DeviceInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("last_seen") val lastSeen: String,
    @SerializedName("is_active") val isActiveRaw: Int = 0
) {
    /**
     * Any nonzero value counts as active, and zero or an omitted flag as inactive.
     */
    val isActive: Boolean get() = isActiveRaw != 0
}
