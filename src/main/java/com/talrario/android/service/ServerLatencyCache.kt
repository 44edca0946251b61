package com.talrario.android.service

import android.content.Context
import android.content.SharedPreferences
import com.talrario.android.config.ServerConfig
import org.json.JSONObject

/**
 * Process-wide persisted latency cache — thin storage wrapper around the shared
 * [LatencyTracker] core.
 *
 * Storage: one SharedPreferences entry with a JSON blob ({host: {ms, at}}).
 * TTL and outlier rejection live in the shared [LatencyTracker].
 */
object ServerLatencyCache {
    /**
     * KEY_ENTRIES carries a version suffix, so a new blob format can use a fresh key without
     * parsing old data.
     */
    private const val PREFS_NAME = "server_latency_cache"
    private const val KEY_ENTRIES = "entries_v1"

    val tracker = LatencyTracker()

    /**
     * Volatile so a prefs set by init on one thread is seen by record or persist on another.
     */
    @Volatile private var prefs: SharedPreferences? = null

    /** Load persisted measurements.  Safe to call multiple times. */
    fun init(context: Context) {
        // This check is not atomic, so two concurrent first calls may both load and restore the
        // same entries.
        if (prefs != null) return
        try {
            // Store the application context reference, never an Activity
            val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Prefs is set before parsing, so a corrupt blob still leaves persistence working and
            // the next record overwrites it.
            prefs = p
            val raw = p.getString(KEY_ENTRIES, null) ?: return
            val root = JSONObject(raw)
            val keys = root.keys()
            while (keys.hasNext()) {
                val host = keys.next()
                // Entries that are not objects are skipped; missing ms or at fields restore as 0.
                val e = root.optJSONObject(host) ?: continue
                tracker.restore(host, e.optLong("ms", 0L), e.optLong("at", 0L))
            }
            // Pruning drops restored entries that are already out of date under the tracker's own
            // rules.
            tracker.prune()
        } catch (_: Exception) {
            // Corrupt cache blob — start fresh, don't crash
        }
    }

    /** Record one measurement and persist. */
    fun record(host: String, ms: Long) {
        tracker.record(host, ms)
        // Every record rewrites the whole JSON blob.
        persist()
    }

    /** Known measurement (ms) for [host], or null if there is none. */
    fun latencyOf(host: String): Long? = tracker.latencyOf(host)

    /**
     * Best known measurement across ALL known servers for [countryCode]
     * ("ru"/"de"/…).
     */
    fun bestForCountry(countryCode: String): Long? =
        tracker.bestOf(ServerConfig.allServerIpsForCountry(countryCode))

    private fun persist() {
        // Before init there is no prefs, so measurements stay in memory only and are not saved.
        val p = prefs ?: return
        try {
            // Pruning before the snapshot keeps stale hosts out of the saved blob.
            tracker.prune()
            val root = JSONObject()
            for ((host, e) in tracker.snapshot()) {
                root.put(host, JSONObject().put("ms", e.ms).put("at", e.at))
            }
            // The write is asynchronous; an error while building the JSON drops this save but
            // keeps the in-memory data.
            p.edit().putString(KEY_ENTRIES, root.toString()).apply()
        } catch (_: Exception) {}
    }
}
