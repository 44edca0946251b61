package com.talrario.android.service

import com.talrario.android.domain.model.VpnProtocol

import kotlinx.coroutines.delay

/**
 * Health-watchdog recovery for a dead tunnel: tears down the current connections and
 * reconnects with AUTO protocol selection.
 */
internal suspend fun VpnForegroundService.healthReconnect(
    deadProtocol: VpnProtocol,
    deadServerAddress: String,
) {
    // Teardown errors are only logged, so a failed disconnect never blocks the reconnect below.
    try {
        disconnectAll()
    } catch (e: Exception) {
        logF("Health reconnect: disconnectAll error: ${e.message}")
    }

    // Brief pause before reconnect attempt.
    delay(500)

    logF("Health reconnect: AUTO (dead=$deadProtocol@$deadServerAddress, blacklisted for session)")

    // Does not return while retrying; AUTO lets selection pick any protocol rather than repeating
    // the dead one.
    connectWithRetryForever(VpnProtocol.AUTO)
}
