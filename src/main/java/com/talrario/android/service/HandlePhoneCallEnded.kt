/*
 * Runs after a phone call ends. It waits two seconds and then checks the VPN state. A disconnected
 * or errored VPN is reconnected only when always-on is enabled. A connected VPN whose SOCKS5 port
 * no longer answers is restarted.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handle phone call ended.
 */
internal suspend fun VpnForegroundService.handlePhoneCallEnded() {
    delay(2000)
    if (_state.value is VpnState.Disconnected || _state.value is VpnState.Error) {
        logF("Phone call ended — VPN is disconnected, reconnecting (alwaysOn=$alwaysOnEnabled)")
        if (alwaysOnEnabled) {
            // Clears the failure count so the always-on reconnect begins with a fresh count.
            consecutiveFailures = 0
            // Cancelling the old job before assigning the new one keeps a single connect job in
            // `connectJob`.
            connectJob?.cancel()
            connectJob = scope.launch { reconnectWhenAlwaysOn() }
        }
    } else if (_state.value is VpnState.Connected) {
        // Verify port still alive after call
        if (!healthChecker.probeSocks5(activeSocks5ProbePort)) {
            logW("Phone call ended — port dead, reconnecting")
            // The health-check failure is applied first, and then the restart runs on the main
            // dispatcher.
            applyTransition(VpnEvent.HealthCheckFailed)
            withContext(Dispatchers.Main) {
                restartConnectAfterPhoneCall()
            }
        }
    }
}
