package com.talrario.android.service

/** Service-created coroutine for forever retry loop. */
private suspend fun VpnForegroundService.connectForeverOnCreate() {
    // Suspends for as long as the retry loop runs with the current protocol.
    connectWithRetryForever(currentProtocol)
}
