package com.talrario.android.service

import android.net.Network
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Переподключение после возврата сети.
 */
internal suspend fun VpnForegroundService.reconnectAfterNetworkReturn(network: Network) {
    // Any exception from the rebind or the reconnect, other than cancellation, is logged and turned
    // into a ReconnectFailed transition, so it never escapes to the caller.
    try {
        delay(500)
        updateUnderlyingNetworkIfMainVpn(network)

        smartSelector.clearCache()
        // Reuses the protocol that was active before the drop, unlike the other reconnect paths,
        // which force AUTO.
        val protocolToUse = currentProtocol
        connectWithRetryForever(protocolToUse)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("VpnForegroundService", "SOS: Reconnect after network return failed: ${e.message}")
        applyTransition(VpnEvent.ReconnectFailed)
    }
}
