package com.talrario.android.service

import com.talrario.android.domain.model.VpnProtocol

import kotlinx.coroutines.delay

private class PlanTunnelOkCheck(
    private val vpnProtocol: VpnProtocol, // chosen protocol of THIS plan step
    private val service: VpnForegroundService,
) {
    suspend operator fun invoke(): Boolean {
        // TRUST_TUNNEL bypasses the proxy probe entirely.
        if (vpnProtocol == VpnProtocol.TRUST_TUNNEL) return service.awaitTrustTunnelConnected()
        val proxyPort = when (vpnProtocol) {
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 10809
            else -> 10808
        }
        val doubleVpn = service.getSharedPreferences("app_settings", 0).getBoolean("doubleVpnEnabled", false) && service.isDoubleVpnAllowed()
        // Post-connect settling delay before the first tunnel probe, per protocol.
        val tunnelEstablishDelay = when (vpnProtocol) {
            // Example: SSH_TUNNEL waits 2000 ms whatever the double VPN setting; a default
            // protocol with double VPN waits 6000 ms.
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 2000L
            else -> if (doubleVpn) 6000L else 500L
        }
        delay(tunnelEstablishDelay)
        // The probe targets the port chosen from this step's protocol, not the active config.
        return service.verifyTunnel(proxyPort = proxyPort, isDoubleVpn = doubleVpn)
    }
}
