package com.talrario.android.ui.viewmodel

import com.talrario.android.service.ServerLatencyCache
import com.talrario.android.service.UnreachableCache
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Измеряет TCP-задержку до одного адреса, пока держит разрешение семафора:
 * ответил — RTT уходит в [ServerLatencyCache], не ответил — адрес
 * отмечается в [UnreachableCache].
 */
internal suspend fun probeEndpoint(
    probeSemaphore: Semaphore,
    model: SettingsViewModel,
    endpoint: ServerEndpoint,
) {
    // The permit is held for the whole probe and the cache write, so the semaphore caps open TCP
    // probes, not only started coroutines.
    probeSemaphore.withPermit {
        val rtt = model.tcpProbeMillis(endpoint.host, endpoint.port, 1500)
        // A null RTT means no answer. Latency is recorded by host only, while unreachability is
        // recorded by host and port.
        if (rtt != null) {
            ServerLatencyCache.record(endpoint.host, rtt)
        } else {
            UnreachableCache.note(endpoint.host, endpoint.port)
        }
    }
}
