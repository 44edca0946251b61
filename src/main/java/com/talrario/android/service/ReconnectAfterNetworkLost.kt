/*
 * Rebinds the main VPN to the surviving network after a pause, then drops all connections and
 * reconnects with AUTO protocol selection.
 */
package com.talrario.android.service

import android.net.Network
import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.delay

/**
 * Переподключение после потери сети со сбросом isReconnectingFromNetworkChange.
 */
internal suspend fun VpnForegroundService.reconnectAfterNetworkLost(
    activeNet: Network,
    newType: NetworkType,
) {
    try {
        delay(800)

        updateUnderlyingNetworkIfMainVpn(activeNet)
        Log.i("VpnForegroundService", "Rebound underlying networks to $newType (handle=${activeNet.networkHandle})")

        smartSelector.clearCache()
        disconnectAll()
        delay(300)
        connectWithRetryForever(VpnProtocol.AUTO)
    } finally {
        // Runs even on exceptions or cancellation, so the flag never stays set after this returns.
        isReconnectingFromNetworkChange = false
    }
}
