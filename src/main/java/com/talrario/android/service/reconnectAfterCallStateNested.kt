package com.talrario.android.service

/** Reconnects with the current protocol after a call state change. */
private suspend fun VpnForegroundService.reconnectAfterCallStateNested() {
    // Same retry loop as the non-nested variant, using the current protocol.
    connectWithRetryForever(currentProtocol)
}
