package com.talrario.android.service

import android.net.TrafficStats
import android.os.PowerManager
import android.util.Log

import com.talrario.android.domain.model.VpnProtocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Foreground traffic sampler. Runs the 15-second (screen on) / 60-second (screen off)
 * `TrafficStats` delta loop that feeds [VpnForegroundService.trafficMonitor]. The byte
 * baselines live on [VpnForegroundService] (`lastRxBytes` etc.) and are updated in place.
 */
internal suspend fun CoroutineScope.pollTraffic(
    service: VpnForegroundService,
    trafficPowerManager: PowerManager?,
    uid: Int,
    protocol: VpnProtocol,
) {
    while (isActive) {
        val interactive = try {
            trafficPowerManager?.isInteractive() ?: true
        } catch (e: Exception) {
            // An unknown screen state gets the 15 s interval, so an error never slows sampling to
            // 60 s.
            true // fall back to fast polling on error
        }
        val pollIntervalMs = if (interactive) 15000L else 60000L
        // The wait comes before sampling, so each delta covers one full interval since the stored
        // baselines.
        delay(pollIntervalMs)

        // System-wide counters minus this app's own uid traffic give the tunnelled traffic.
        val sysRx = TrafficStats.getTotalRxBytes().coerceAtLeast(0L)
        // Negative counter values are clamped to 0 so they cannot produce huge deltas.
        val sysTx = TrafficStats.getTotalTxBytes().coerceAtLeast(0L)
        val uidRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
        val uidTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
        val rawTunRx = sysRx - service.lastRxBytes
        val rawTunTx = sysTx - service.lastTxBytes
        val rawBypassRx = uidRx - service.lastUidRxBytes
        val rawBypassTx = uidTx - service.lastUidTxBytes
        // Example: system rx rose 10,000 and this uid's rx rose 3,000, so 7,000 bytes are
        // recorded; a negative result is clamped to 0.
        val deltaRx = (rawTunRx - rawBypassRx).coerceAtLeast(0L)
        val deltaTx = (rawTunTx - rawBypassTx).coerceAtLeast(0L)
        if (deltaRx > 0 || deltaTx > 0) {
            val exceeded = service.trafficMonitor.recordUsage(deltaRx, deltaTx, protocol)
            Log.d(
                "VpnForegroundService",
                "Traffic poll: +rx=$deltaRx +tx=$deltaTx " +
                    "(total rx=${sysRx - service.lastRxBytes}, uid rx=${uidRx - service.lastUidRxBytes}, exceeded=$exceeded)"
            )
        }
        // Baselines advance every pass, even when nothing was recorded, so the same bytes are
        // never counted twice.
        service.lastRxBytes = sysRx
        service.lastTxBytes = sysTx
        service.lastUidRxBytes = uidRx
        service.lastUidTxBytes = uidTx
    }
}
