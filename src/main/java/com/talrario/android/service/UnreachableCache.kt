package com.talrario.android.service

import android.content.Context
import android.content.SharedPreferences
import com.talrario.android.config.ServerConfig
import org.json.JSONObject

/**
 * Обёртка [UnreachableTracker] с персистом в SharedPreferences.
 *
 * Учёт "endpoint не достиг" живёт независимо от [ServerLatencyCache] и переживает рестарт
 * процесса за счёт сохранения записей трекера (см. [UnreachableTracker.snapshot]/[UnreachableTracker.restore]).
 *
 * Срок жизни записей — TTL трекера по умолчанию ([UnreachableTracker.DEFAULT_TTL_MS]).
 *
 * Персист — best-effort: ошибки чтения/записи молча игнорируются.
 */
object UnreachableCache {

    /** Запись — через [note] (пишет ещё и в prefs). */
    val tracker = UnreachableTracker()

    private const val PREFS_NAME = "server_unreachable_cache"
    private const val KEY_ENTRIES = "entries_v1"
    @Volatile private var prefs: SharedPreferences? = null

    /** Поднимает учёт из prefs; повторные вызовы ничего не делают. */
    fun init(context: Context) {
        // The check-then-set is not atomic, so two concurrent first calls may both load; restore
        // only overwrites by key, so a double load is harmless.
        if (prefs != null) return
        try {
            val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Prefs are assigned before parsing, so even if the stored JSON is corrupt, later
            // notes still persist and overwrite it.
            prefs = p
            p.getString(KEY_ENTRIES, null)?.let { raw ->
                val json = JSONObject(raw)
                json.keys().forEach { key ->
                    val o = json.optJSONObject(key) ?: return@forEach
                    // Missing fields read as empty host or port 0, which restore silently drops.
                    tracker.restore(o.optString("host"), o.optInt("port"), o.optLong("at"))
                }
                // Restored entries may already be older than the TTL; pruning here stops stale
                // data from being written straight back.
                tracker.prune()
            }
        } catch (_: Exception) {
            // best-effort: деградация до in-memory
        }
    }

    /** Пометить endpoint `host:port` недостижимым и сохранить. */
    fun note(host: String, port: Int) {
        tracker.note(host, port)
        // Every note rewrites the whole snapshot; apply() writes asynchronously, so a crash right
        // after may lose the latest mark.
        persist()
    }

    /** `true`, если host хоть на одном порту помечен недостижимым (в пределах TTL). */
    fun isHostUnreachable(host: String): Boolean = tracker.isHostUnreachable(host)

    /** `true`, если конкретная пара `host:port` помечена недостижимой (в пределах TTL). */
    fun isEndpointUnreachable(host: String, port: Int): Boolean = port in tracker.portsOf(host)

    /**
     * `true`, если страна — «целиком недостижимая»: ВСЕ её IP (из [ServerConfig] + [extraIps])
     * помечены недостижимыми, и ни один из них не имеет замера RTT в [ServerLatencyCache].
     * Страна без известных IP недостижимой не считается.
     *
     * @param countryCode код страны.
     * @param extraIps    дополнительные IP, трактуемые как IP этой страны.
     */
    fun isCountryUnreachable(countryCode: String, extraIps: Set<String> = emptySet()): Boolean {
        val ips = ServerConfig.allServerIpsForCountry(countryCode) + extraIps
        if (ips.isEmpty()) return false
        // A measured RTT overrides the unreachable mark, so one IP with a latency keeps the whole
        // country reachable.
        return ips.all { isHostUnreachable(it) && ServerLatencyCache.latencyOf(it) == null }
    }

    /** Сбросить учёт и перезаписать сохранённые prefs. */
    fun clear() {
        tracker.clear()
        persist()
    }

    private fun persist() {
        // Before init there are no prefs, so changes stay in memory only.
        val p = prefs ?: return
        try {
            tracker.prune()
            val json = JSONObject()
            tracker.snapshot().forEach { (key, e) ->
                json.put(key, JSONObject().put("host", e.host).put("port", e.port).put("at", e.at))
            }
            p.edit().putString(KEY_ENTRIES, json.toString()).apply()
        } catch (_: Exception) {}
    }
}
