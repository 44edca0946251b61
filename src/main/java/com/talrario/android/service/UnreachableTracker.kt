package com.talrario.android.service

import java.util.concurrent.ConcurrentHashMap

/**
 * Учёт VPN-endpoint'ов, до которых туннель не дотягивается.
 *
 * Помечается по (host, port); весь host считается недостижимым, если ЛЮБОЙ его порт
 * помечен недостижимым в пределах TTL.
 *
 * В памяти, потокобезопасно. TTL [DEFAULT_TTL_MS] даёт endpoint'у шанс вернуться.
 *
 * [nowMs] инжектится, чтобы сроки тестировались без часов.
 */
class UnreachableTracker(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {

    data class Entry(val host: String, val port: Int, val at: Long)

    // Ключ — "host:port" (дедуплицирует повторные отчёты об одном endpoint'е).
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Пометить endpoint недостижимым прямо сейчас. Невалидные (blank/порт≤0) игнорируются. */
    fun note(host: String, port: Int) {
        if (host.isBlank() || port <= 0) return
        /**
         * A repeat report for the same endpoint replaces the entry and restarts its TTL from now.
         */
        entries["$host:$port"] = Entry(host, port, nowMs())
        /**
         * Only expired entries are pruned, so with more than 256 fresh endpoints the map keeps
         * growing past the limit.
         */
        if (entries.size > MAX_ENTRIES) prune()
    }

    /** Недостижимые порты для [host], ещё свежие (в пределах TTL). Пусто, если ни один живой. */
    fun portsOf(host: String): List<Int> {
        // Entries are filtered at read time, so an expired entry counts as reachable even before
        // prune removes it.
        val now = nowMs()
        return entries.values
            .filter { it.host == host && now - it.at <= ttlMs }
            .map { it.port }
    }

    /** Недостижим ли [host] хоть на одном из своих портов. */
    fun isHostUnreachable(host: String): Boolean = portsOf(host).isNotEmpty()

    /**
     * Снимок всех записей для персиста.
     * Ключ — "host:port", ровно как внутри.
     */
    fun snapshot(): Map<String, Entry> = HashMap(entries)

    /** Восстановить запись того же формата, что даёт [snapshot] (после рестарта). */
    fun restore(host: String, port: Int, at: Long) {
        // The saved timestamp is kept as is, so downtime counts toward the TTL: an entry saved 15
        // minutes ago has 5 minutes left with the 20-minute default.
        if (host.isBlank() || port <= 0) return
        entries["$host:$port"] = Entry(host, port, at)
    }

    /** Дропнуть записи старше TTL. Вызывается и из [note], когда записей больше [MAX_ENTRIES]. */
    fun prune() {
        val now = nowMs()
        // The boundary matches portsOf: an entry exactly ttlMs old is still live and is not
        // removed.
        entries.entries.removeIf { now - it.value.at > ttlMs }
    }

    /** Полный сброс. */
    fun clear() = entries.clear()

    companion object {
        // 20 мин
        const val DEFAULT_TTL_MS: Long = 20 * 60_000L
        private const val MAX_ENTRIES = 256
    }
}
