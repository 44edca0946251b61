package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol

import kotlinx.coroutines.delay

private class FallbackTunnelOkCheck(
    private val cached: VpnConfig,
    private val service: VpnForegroundService,
) {
    /**
     * TRUST_TUNNEL skips the delay and port probe and defers to the service's own connected-state
     * wait.
     */
    suspend operator fun invoke(): Boolean {
        // Tunnel-status healthcheck for the fallback config: waits a settling delay,
        // then probes the tunnel through the local proxy port.
        if (cached.protocol == VpnProtocol.TRUST_TUNNEL) return service.awaitTrustTunnelConnected()
        // CLOAK_OPENVPN and SSH_TUNNEL are probed on proxy port 10809; every other protocol uses
        // 10808.
        val proxyPort = when (cached.protocol) {
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 10809
            else -> 10808
        }
        // Double VPN counts only when the saved setting is on and the service allows it.
        val doubleVpn = service.getSharedPreferences("app_settings", 0).getBoolean("doubleVpnEnabled", false) && service.isDoubleVpnAllowed()
        // CLOAK/SSH get a longer settling window than the default.
        val tunnelEstablishDelay = when (cached.protocol) {
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 2000L
            else -> if (doubleVpn) 6000L else 500L
        }
        // A default protocol with double VPN waits 6000 ms; without it, 500 ms.
        delay(tunnelEstablishDelay)
        return service.verifyTunnel(proxyPort = proxyPort, isDoubleVpn = doubleVpn)
    }
}
