package com.talrario.android.service

/** Reconnects with the current protocol after a call state change. */
private suspend fun VpnForegroundService.reconnectAfterCallState() {
    // Suspends for as long as the retry loop runs with the current protocol.
    connectWithRetryForever(currentProtocol)
}
