package com.talrario.android.service

/**
 * Configuration for Wi-Fi hotspot.
 */
data class HotspotConfig(
    val ssid: String,
    val password: String,
    val isActive: Boolean = false
)
