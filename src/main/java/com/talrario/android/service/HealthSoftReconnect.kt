package com.talrario.android.service

import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.delay

// Soft reconnect: just refresh the existing connection
internal suspend fun VpnForegroundService.softReconnect(sameProtocol: VpnProtocol) {
    // Sanity: probe port (except TrustTunnel) — if dead, hard reconnect will trigger instead
    if (sameProtocol != VpnProtocol.TRUST_TUNNEL && !healthChecker.probeSocks5(activeSocks5ProbePort)) {
        logW("Health: soft reconnect: port dead, skipping (hard reconnect will trigger)")
        return
    }

    // SSH refreshes here and then returns at the Cloak check below.
    if (sameProtocol == VpnProtocol.SSH_TUNNEL) {
        logF("Health: soft reconnect → SSH silentReconnect()")
        val sshOk = sshTunnelEngine.silentReconnect()
        logF("Health: SSH silentReconnect() → ${if (sshOk) "OK" else "FAILED"}")
    }
    // Only Cloak goes on to the verified rotation. Every other protocol ends here.
    if (sameProtocol != VpnProtocol.CLOAK_OPENVPN) return
    logF("Health: soft reconnect → Cloak silentReconnect() (SNI rotation)")
    val cloakOk = cloakEngine.silentReconnect()
    logF("Health: Cloak silentReconnect() → ${if (cloakOk) "OK" else "FAILED"}")
    // If Cloak's reconnect fails, the counter is left as it is so the hard reconnect escalates.
    if (!cloakOk) return

    // Verify Cloak SNI rotation actually restored traffic before resetting
    // the failure counter; otherwise leave it so the hard reconnect escalates.
    delay(2000)
    // This checks traffic through the tunnel, not just whether the local port is open.
    if (healthChecker.probeThroughTunnel(activeSocks5ProbePort)) {
        logF("Health: Cloak rotation verified — traffic flowing, resetting counter")
        healthChecker.reset()
    } else {
        logW("Health: Cloak rotation did NOT restore traffic — letting hard reconnect escalate")
    }
}
