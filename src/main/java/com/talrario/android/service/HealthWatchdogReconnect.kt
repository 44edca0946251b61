/*
 * Tears down every connection, then reconnects with the current protocol and keeps retrying
 * forever.
 */
package com.talrario.android.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun VpnForegroundService.runHealthWatchdogReconnect() {
    try {
        disconnectAll()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logW("WATCHDOG: disconnectAll threw ${e.javaClass.simpleName}: ${e.message} — reconnecting anyway")
    }
    delay(500)
    connectWithRetryForever(currentProtocol)
}
