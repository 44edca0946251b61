/*
 * Caches raw DNS response packets under string keys, with each expiry taken from the packet's own
 * RCODE and record TTLs. put decides whether and how long to store, and get returns a copy
 * carrying the caller's query id. The map evicts by least recent access once maxEntries is
 * exceeded.
 */
package com.talrario.android.service

import java.util.Collections

/**
 * DNS-ответ-кеш. TTL с нижней/верхней границей и коротким кешем NXDOMAIN.
 * Ключ – (qname|qtype|server).
 */
class DnsResponseCache(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private class Entry(val response: ByteArray, val expiresAt: Long)

    /**
     * The third argument true makes the map access-ordered, so each read moves an entry to the end
     * and removeEldestEntry drops the least recently used one once size exceeds maxEntries.
     */
    private val map = Collections.synchronizedMap(object : LinkedHashMap<String, Entry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > maxEntries
    })

    @Volatile var hits: Long = 0
        private set
    @Volatile var misses: Long = 0
        private set

    /** (qname, qtype, server) → ключ; null если qname пустой. */
    fun key(qname: String?, qtype: Int, server: String): String? =
        if (qname.isNullOrEmpty()) null else "$qname|$qtype|$server"

    /** Кешированный ответ с подставленным id запроса; null если нет/истёк. */
    fun get(key: String, query: ByteArray): ByteArray? {
        val e = map[key] ?: run { misses++; return null }
        if (now() >= e.expiresAt) {
            // Expired entries are dropped only here on read, besides overwrite, overflow eviction
            // and clear.
            map.remove(key); misses++; return null
        }
        // Copy so the stored packet stays untouched; bytes 0 and 1 are the DNS transaction id,
        // replaced to match the query.
        val r = e.response.copyOf()
        if (r.size >= 2 && query.size >= 2) {
            r[0] = query[0]; r[1] = query[1]
        }
        hits++
        return r
    }

    /** Кеширует ответ; NOERROR – по min TTL (clamp), NXDOMAIN – короткий; остальные – нет. */
    fun put(key: String, response: ByteArray) {
        val rc = rcode(response) ?: return
        val ttl = when (rc) {
            // For example, a minimum record TTL of 2 becomes 5 seconds and 3600 becomes 300.
            0 -> minTtlSeconds(response).coerceIn(MIN_TTL, MAX_TTL)
            3 -> NEGATIVE_TTL
            else -> return
        }
        // The TTL is in seconds, so multiplying by 1000L gives a millisecond deadline on the now()
        // clock.
        map[key] = Entry(response.copyOf(), now() + ttl * 1000L)
    }

    fun clear() = map.clear()

    val size: Int get() = map.size

    companion object {
        const val DEFAULT_MAX_ENTRIES = 512
        const val MIN_TTL = 5
        const val MAX_TTL = 300
        const val NEGATIVE_TTL = 30

        /** RCODE пакета (младшие 4 бита байта 3); null если пакет короче заголовка. */
        fun rcode(response: ByteArray): Int? =
            if (response.size < 12) null else response[3].toInt() and 0x0F

        /** Минимальный TTL записей ANSWER+AUTHORITY (сек); MAX_TTL если записей нет. */
        fun minTtlSeconds(response: ByteArray): Int {
            if (response.size < 12) return MAX_TTL
            val qd = u16(response, 4)
            val an = u16(response, 6)
            val ns = u16(response, 8)
            var pos = 12
            // Each question is a name followed by 4 bytes of type and class.
            repeat(qd) { pos = skipName(response, pos) + 4 }
            var min = Long.MAX_VALUE
            repeat(an + ns) {
                pos = skipName(response, pos)
                // A record whose fixed 10-byte header would run past the end is skipped, leaving
                // min unchanged.
                if (pos + 10 > response.size) return@repeat
                // TTL sits 4 bytes after the name, past type and class, read as an unsigned 32-bit
                // big-endian value.
                val ttl = ((response[pos + 4].toLong() and 0xFF) shl 24) or
                    ((response[pos + 5].toLong() and 0xFF) shl 16) or
                    ((response[pos + 6].toLong() and 0xFF) shl 8) or
                    (response[pos + 7].toLong() and 0xFF)
                val rdlen = u16(response, pos + 8)
                pos += 10 + rdlen
                if (ttl < min) min = ttl
            }
            return minOf(if (min == Long.MAX_VALUE) MAX_TTL.toLong() else min, MAX_TTL.toLong()).toInt()
        }

        private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

        private fun skipName(b: ByteArray, startIn: Int): Int {
            var i = startIn
            while (i < b.size) {
                val len = b[i].toInt() and 0xFF
                when {
                    len == 0 -> return i + 1
                    (len and 0xC0) == 0xC0 -> return i + 2
                    else -> i += 1 + len
                }
            }
            // Running off the end returns a position past the array, so the record loop's bounds
            // check skips every later record.
            return b.size + 1
        }
    }
}
