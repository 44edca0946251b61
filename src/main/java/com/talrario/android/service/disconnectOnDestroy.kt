package com.talrario.android.service

/** Disconnects all tunnels when the service is destroyed. */
private suspend fun VpnForegroundService.disconnectOnDestroy() {
    // Suspends until every tunnel has been torn down.
    disconnectAll()
}
