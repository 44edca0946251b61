package com.talrario.android.service

/**
 * Pure ordering for the candidate working pairs: protocol rank (position in
 * the given priority list, unknown protocols last) comes first, then higher
 * numeric priority, then lower latency. Latency is the cached measurement for
 * the server IP if present, else the pair's own latency, else UNMEASURED.
 */
object WorkingPairOrder {
    /**
     * Pairs with no measured latency sort after any pair measured below 9999 ms.
     */
    const val UNMEASURED = 9_999L
    const val UNKNOWN_PROTOCOL = 999

    fun latencyKey(pair: ServerHealthClient.WorkingPair): Long =
        ServerLatencyCache.latencyOf(pair.serverIp)?.toLong()
            ?: pair.latencyMs?.toLong()
            ?: UNMEASURED

    private fun protocolRank(protocolPriority: List<String>, pair: ServerHealthClient.WorkingPair): Int {
        // indexOf returns -1 for a protocol missing from the list. Mapping it to 999 places it
        // after every listed protocol while the list has fewer than 999 entries.
        val rank = protocolPriority.indexOf(pair.protocol)
        return if (rank >= 0) rank else UNKNOWN_PROTOCOL
    }

    fun by(protocolPriority: List<String>): Comparator<ServerHealthClient.WorkingPair> =
        Comparator { a, b ->
            val byRank = protocolRank(protocolPriority, a).compareTo(protocolRank(protocolPriority, b))
            if (byRank != 0) return@Comparator byRank
            // Higher numeric priority first (reverse natural order)
            val byPriority = b.priority.compareTo(a.priority)
            if (byPriority != 0) return@Comparator byPriority
            latencyKey(a).compareTo(latencyKey(b))
        }
}
