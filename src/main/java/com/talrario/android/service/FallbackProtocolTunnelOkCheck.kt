package com.talrario.android.service

import com.talrario.android.domain.model.VpnProtocol

import kotlinx.coroutines.delay

private class FallbackProtocolTunnelOkCheck(
    private val protocol: VpnProtocol,
    private val service: VpnForegroundService,
) {
    suspend operator fun invoke(): Boolean {
        // TRUST_TUNNEL returns early, so no port, preference read or delay applies to it.
        if (protocol == VpnProtocol.TRUST_TUNNEL) return service.awaitTrustTunnelConnected()
        // Port 10809 for CLOAK_OPENVPN and SSH_TUNNEL, 10808 otherwise.
        val proxyPort = when (protocol) {
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 10809
            else -> 10808
        }
        val doubleVpn = service.getSharedPreferences("app_settings", 0).getBoolean("doubleVpnEnabled", false) && service.isDoubleVpnAllowed()
        // The non-double-VPN default here is 1500 ms, not the 500 ms used by the other two checks.
        val tunnelEstablishDelay = when (protocol) {
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 2000L
            else -> if (doubleVpn) 6000L else 1500L
        }
        delay(tunnelEstablishDelay)
        return service.verifyTunnel(proxyPort = proxyPort, isDoubleVpn = doubleVpn)
    }
}
