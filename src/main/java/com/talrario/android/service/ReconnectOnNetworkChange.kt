/*
 * Waits one second, clears the selector cache, tears down all connections and reconnects with AUTO
 * protocol.
 */
package com.talrario.android.service

import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.delay

/**
 * Переподключение при смене сети.
 */
internal suspend fun VpnForegroundService.reconnectOnNetworkChange() {
    try {
        delay(1000)
        smartSelector.clearCache()
        disconnectAll()
        delay(300)
        connectWithRetryForever(VpnProtocol.AUTO)
    } catch (e: Exception) {
        Log.e("VpnForegroundService", "Reconnect on network change failed: ${e.message}")
    } finally {
        isReconnectingFromNetworkChange = false
    }
}
