package com.talrario.android.service

import android.util.Log

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol

/**
 * Health-probe target selection. TrustTunnel is probed with a direct connect through the
 * TUN; other protocols go end-to-end through the local SOCKS5 port.
 */
internal suspend fun VpnForegroundService.healthProbe(config: VpnConfig): Boolean {
    return when {
        // TRUST_TUNNEL is probed straight through the TUN; every other protocol is probed through
        // the local SOCKS5 port.
        config.protocol == VpnProtocol.TRUST_TUNNEL -> {
            Log.d("VpnForegroundService", "Health probe: end-to-end напрямую через TUN (TRUST_TUNNEL)...")
            healthChecker.probeDirectThroughTun()
        }
        else -> {
            // Read once so the logged port is the same port that gets probed.
            val port = activeSocks5ProbePort
            Log.d("VpnForegroundService", "Health probe: end-to-end через SOCKS5 port $port...")
            healthChecker.probeThroughTunnel(port)
        }
    }
}
