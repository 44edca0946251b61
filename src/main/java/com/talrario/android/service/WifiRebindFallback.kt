/*
 * Tries a soft rebind of the main VPN onto Wi-Fi; if that throws, falls back to a full AUTO
 * reconnect while showing Connecting state and a notification.
 */
package com.talrario.android.service

import android.net.Network
import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import kotlinx.coroutines.delay

/**
 * WiFi Rebind с fallback.
 *
 * Сначала пробуем soft-update underlying network.
 * Если ошибка — full reconnect.
 */
internal suspend fun VpnForegroundService.wifiRebindFallback(
    wifiNet: Network,
    newHandle: Long,
) {
    try {
        updateUnderlyingNetworkIfMainVpn(wifiNet)
        Log.i("VpnForegroundService", "TUN rebound to WiFi (handle=$newHandle)")
    } catch (e: Exception) {
        Log.w("VpnForegroundService", "WiFi rebind failed: ${e.message} — full reconnect")
        // Mark as reconnecting until the full reconnect finishes
        isReconnectingFromNetworkChange = true
        // Published before the delays so the state reads Connecting during the whole fallback.
        _state.value = VpnState.Connecting
        updateNotification("Переключение на WiFi...")

        try {
            delay(500)
            smartSelector.clearCache()
            disconnectAll()
            delay(300)
            connectWithRetryForever(VpnProtocol.AUTO)
        } finally {
            // Reset even if the reconnect throws; that exception propagates, because only the
            // rebind step is caught.
            isReconnectingFromNetworkChange = false
        }
    }
}
