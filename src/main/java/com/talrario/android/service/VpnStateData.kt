package com.talrario.android.service

/**
 * Данные о состоянии VPN
 */
data class VpnStateData(
    val state: VpnStateType,
    val timestamp: Long = System.currentTimeMillis(),
    val serverName: String? = null,
    val protocolName: String? = null,
    val networkName: String? = null,
    val retryCount: Int? = null,
    val waitingSince: Long? = null
)
