package com.talrario.android.domain.model

/**
 * Состояние VPN-соединения, общее для движков, сервиса и UI.
 */
sealed class VpnState {
    object Disconnected : VpnState()
    object Connecting : VpnState()
    object Disconnecting : VpnState()

    data class Connected(
        val protocol: VpnProtocol,
        val serverName: String,
        val transport: String? = null,
        val ipAddress: String? = null,
        val sessionStartMs: Long = System.currentTimeMillis(),
    ) : VpnState()

    data class Error(
        val reason: VpnFailReason,
        val detail: String,
        val offerAutoFallback: Boolean = false,
    ) : VpnState()
}
