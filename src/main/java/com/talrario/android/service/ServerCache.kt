package com.talrario.android.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * "Last working server" cache.
 *
 * The most recently SUCCESSFUL server (host:port:protocol) is remembered for a
 * short TTL so it can be looked up again on the next connect attempt.
 *
 * Storage: tiny SharedPreferences entry: host, port, protocol, timestamp.
 * TTL: 1 hour — after that the entry is ignored.
 */
@Singleton
class ServerCache @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Opened lazily so the prefs file is not read until the first save, get or clear.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Remember [config] as the most recently working server. */
    fun save(config: VpnConfig) {
        prefs.edit()
            .putString(KEY_HOST, config.serverHost)
            .putInt(KEY_PORT, config.serverPort)
            .putString(KEY_PROTOCOL, config.protocol.name)
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .apply()
        Log.i(TAG, "Saved last working server: ${config.serverHost}:${config.serverPort} (${config.protocol})")
    }

    /**
     * Return the cached server if it is still within TTL.
     *
     * The returned config is taken from the CURRENT [ServerConfig] — the cache
     * stores only the host:port:protocol triple, and the full config is looked
     * up from [ServerConfig].  If the cached server is no longer in
     * [ServerConfig], null is returned.
     */
    fun get(): VpnConfig? {
        val host = prefs.getString(KEY_HOST, null) ?: return null
        // A stored port of zero or below is treated as no entry; -1 is the default when the key is
        // missing.
        val port = prefs.getInt(KEY_PORT, -1).takeIf { it > 0 } ?: return null
        val protoName = prefs.getString(KEY_PROTOCOL, null) ?: return null
        // A missing timestamp reads as 0, so the age is huge and the entry counts as expired.
        val ts = prefs.getLong(KEY_TIMESTAMP, 0L)

        // Age is now minus ts, so a saved entry is used for at most 3,600,000 ms. A timestamp in
        // the future gives a negative age and passes.
        if (System.currentTimeMillis() - ts > TTL_MS) {
            Log.d(TAG, "Cache expired (${(System.currentTimeMillis() - ts) / 1000}s old)")
            return null
        }

        // An unknown protocol name, for example one saved before an enum constant was renamed, is
        // a miss rather than a crash.
        val protocol = try { VpnProtocol.valueOf(protoName) } catch (_: IllegalArgumentException) { return null }

        // Find current config for this server:port:protocol triple
        return ServerConfig.allServers(protocol).firstOrNull {
            // The protocol check happens in the allServers(protocol) call; only host and port are
            // compared here.
            it.serverHost == host && it.serverPort == port
        }.also { cached ->
            if (cached != null) {
                Log.i(TAG, "Cache hit: ${cached.serverHost}:${cached.serverPort} " +
                    "(${cached.protocol}), age=${(System.currentTimeMillis() - ts) / 1000}s")
            } else {
                Log.d(TAG, "Cached server $host:$port not found in current ServerConfig " +
                    "(may have been removed)")
            }
        }
    }

    /** Clear the cache. */
    fun clear() {
        // Clearing wipes the whole server_cache file, which holds only the four keys above.
        prefs.edit().clear().apply()
        Log.i(TAG, "Cache cleared")
    }

    companion object {
        private const val TAG = "ServerCache"
        private const val PREFS_NAME = "server_cache"
        private const val KEY_HOST = "last_host"
        private const val KEY_PORT = "last_port"
        private const val KEY_PROTOCOL = "last_protocol"
        private const val KEY_TIMESTAMP = "last_ts"
        /** 1 hour — after that the cached server is treated as stale. */
        private const val TTL_MS = 60 * 60 * 1000L
    }
}
