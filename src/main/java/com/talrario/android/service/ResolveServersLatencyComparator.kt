package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import kotlin.comparisons.compareValues

private class ResolveServersLatencyComparator(
    private val previous: Comparator<VpnConfig>,
) : Comparator<VpnConfig> {
    /**
     * Ties from previous break by measured latency; hosts without a measurement sort last.
     */
    override fun compare(a: VpnConfig, b: VpnConfig) = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            ServerLatencyCache.latencyOf(a.serverHost) ?: Long.MAX_VALUE,
            ServerLatencyCache.latencyOf(b.serverHost) ?: Long.MAX_VALUE,
        )
}
