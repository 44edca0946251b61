package com.talrario.android.service

import android.util.Log

import com.talrario.android.domain.model.VpnState

/**
 * Bypass-ready verification: forces a real exchange through the bridge and fails open
 * (removes the bypass) when no bridge is reachable.
 */
internal suspend fun VpnForegroundService.verifyBridgeOrFailOpen(engine: MessengerBypassEngine) {
    val verified = try {
        engine.probeBridge(4_000L)
    } catch (e: Throwable) {
        Log.w("VpnForegroundService", "bypass verify probe error: ${e.message}")
        false
    }
    if (verified) return // bridge reachable — leave the bypass up
    // Proven-dead bypass: only fail open if it is STILL the one we verified.
    if (bypassActive && bypassEngine === engine) {
        // Do not tear down the bypass while a connect is requested or the tunnel is
        // connected or changing state.
        if (connectRequested) return
        val st = _state.value
        // Failing open is skipped while the tunnel is connected or mid-transition, as well as
        // while a connect is requested.
        if (st is VpnState.Connected || st is VpnState.Connecting || st is VpnState.Disconnecting) return
        logW("Messenger bypass: no bridge reachable — failing open (removing the bypass TUN) so Telegram/WhatsApp fall back to a direct connection")
        onMessengerBypassUnhealthy()
    }
}
