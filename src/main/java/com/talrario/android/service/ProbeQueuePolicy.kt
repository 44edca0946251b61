package com.talrario.android.service

/**
 * Pure retention policy for the probe queue.
 *
 * An entry is kept while its age lies between -FUTURE_SKEW_MS and TTL_MS,
 * and at most MAX_ENTRIES of the newest fresh entries are kept.
 */
object ProbeQueuePolicy {
    const val TTL_MS: Long = 30L * 60L * 1000L
    const val FUTURE_SKEW_MS: Long = 60_000L
    const val MAX_ENTRIES: Int = 50

    fun isFresh(queuedAtMs: Long, nowMs: Long): Boolean {
        val ageMs = nowMs - queuedAtMs
        // Allows entries up to one minute in the future, for clock skew. TTL_MS is 1,800,000 ms,
        // i.e. 30 minutes.
        return ageMs in -FUTURE_SKEW_MS..TTL_MS
    }

    fun keepIndices(timestampsMs: List<Long>, nowMs: Long): List<Int> {
        val fresh = timestampsMs.mapIndexedNotNull { idx, ts ->
            idx.takeIf { isFresh(ts, nowMs) }
        }
        // Assumes timestamps are ordered oldest first, so takeLast keeps the newest. Returned
        // indices stay ascending.
        return if (fresh.size <= MAX_ENTRIES) fresh else fresh.takeLast(MAX_ENTRIES)
    }
}
