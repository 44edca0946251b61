/*
 * Keeps the latest positive latency per host in a concurrent map, each stamped with the injected
 * clock, and treats entries older than the TTL as absent. Reads drop a stale entry lazily, and
 * writes prune all stale ones once the map passes its size cap.
 */
package com.talrario.android.service

import java.util.concurrent.ConcurrentHashMap

class LatencyTracker(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {

    data class Entry(val ms: Long, val at: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    fun record(host: String, ms: Long) {
        if (host.isBlank() || ms <= 0) return
        entries[host] = Entry(ms, nowMs())
        /**
         * Pruning removes only expired entries, so the map can still hold more than 128 hosts when
         * all are fresh.
         */
        if (entries.size > MAX_ENTRIES) prune()
    }

    fun latencyOf(host: String): Long? {
        val entry = entries[host] ?: return null
        if (nowMs() - entry.at > ttlMs) {
            entries.remove(host)
            return null
        }
        return entry.ms
    }

    fun bestOf(hosts: Collection<String>): Long? =
        hosts.mapNotNull { latencyOf(it) }.minOrNull()

    fun snapshot(): Map<String, Entry> = HashMap(entries)

    fun restore(host: String, ms: Long, at: Long) {
        if (host.isBlank() || ms <= 0) return
        entries[host] = Entry(ms, at)
    }

    fun prune() {
        val now = nowMs()
        entries.entries.removeIf { now - it.value.at > ttlMs }
    }

    fun clear() = entries.clear()

    companion object {
        const val DEFAULT_TTL_MS: Long = 15L * 60 * 1000

        private const val MAX_ENTRIES = 128
    }
}
