package com.talrario.android.service

import android.net.Network

import com.talrario.android.domain.model.VpnProtocol

import kotlinx.coroutines.delay

private class NetworkAvailableReconnect(
    private val service: VpnForegroundService,
    private val network: Network,
) {
    suspend operator fun invoke() {
        try {
            delay(500) // let network settle
            // Re-bind to the new underlying network.
            service.updateUnderlyingNetworkIfMainVpn(network)
            service.smartSelector.clearCache() // purge stale results so the scorer reflects the new underlying network
            // Tear down and force a reconnect so the tunnel runs over the new underlying network.
            service.disconnectAll()
            // Short gap so teardown finishes before the retry loop starts connecting.
            delay(300)
            // AUTO lets the selector pick afresh now that its cache is cleared.
            service.connectWithRetryForever(VpnProtocol.AUTO)
        } finally {
            // Always re-arm, whether connectWithRetryForever returned, was cancelled, or threw.
            service.isReconnectingFromNetworkChange = false
        }
    }
}
