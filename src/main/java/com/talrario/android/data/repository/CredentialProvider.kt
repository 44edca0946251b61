package com.talrario.android.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.talrario.android.data.api.ResilientApiClient
import com.talrario.android.data.local.TokenStore
import com.talrario.android.util.FileLogger

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * CredentialProvider — provides VPN server credentials.
 *
 * Flow:
 * 1. In-memory cache (stale entries are returned and refreshed in background)
 * 2. Disk cache (EncryptedSharedPreferences)
 * 3. API call with JWT token → plan-aware server list
 * 4. Public server list without JWT
 * 5. Nothing available → return null (caller handles error)
 *
 * Cache TTL: 1 hour. Disk cache is ignored after 24 hours.
 */
@Singleton
class CredentialProvider @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: TokenStore,
) {
    companion object {
        private const val TAG = "CredentialProvider"

        private val API_URLS = listOf(
            "https://api-primary.example/api/v1/vpn/servers",
            "https://api-backup.example/api/v1/vpn/servers",
        )
        private const val CACHE_FILE = "vpn_credentials_cache"
        private const val KEY_SERVERS_JSON = "servers_json"
        private const val KEY_PLAN = "plan"
        private const val KEY_SOURCE = "source"            // "jwt" | "public"
        private const val KEY_FETCHED_AT = "fetched_at"
        private const val CACHE_TTL_MS = 3600_000L // 1 hour

        // Public server list, readable without JWT.
        private const val PUBLIC_SERVERS_PATH = "/api/v1/servers"
        /**
         * These tags are also written to disk under KEY_SOURCE and read back by loadFromDisk().
         */
        const val SOURCE_JWT = "jwt"
        const val SOURCE_PUBLIC = "public"
        const val SOURCE_NONE = "none"

        private const val MAX_CACHE_AGE_MS = 24 * 60 * 60 * 1000L // 24h hard ceiling
    }

    /**
     * Created on first use. The first access builds the master key and opens the encrypted file,
     * which normally happens inside loadFromDisk() under the mutex.
     */
    private val encryptedPrefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context, CACHE_FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    data class ServerCredential(
        val id: Int,
        val host: String,
        val port: Int,
        val protocol: String,
        val country: String,
        val city: String,
        val credentials: Map<String, Any>,
        val priority: Int,
    )

    private var cachedServers: List<ServerCredential>? = null
    private var cachedPlan: String = "free"
    private var cachedAt: Long = 0

    /** Source tag of the last fetched or loaded server list. */
    @Volatile var lastSource: String = SOURCE_NONE
        private set

    /** Snapshot of cache metadata for UI / diagnostics. */
    data class CacheInfo(
        val source: String,
        val fetchedAt: Long,
        val count: Int,
        val plan: String,
    )

    /**
     * Each field is read on its own, so the count, plan and source come from whatever values are
     * current at the moment of reading.
     */
    fun cacheInfo(): CacheInfo = CacheInfo(
        source = lastSource,
        fetchedAt = cachedAt,
        count = cachedServers?.size ?: 0,
        plan = cachedPlan,
    )
    private val mutex = Mutex()

    /**
     * Get credentials for a specific server by host+port.
     */
    suspend fun getCredentials(host: String, port: Int, protocol: String): Map<String, Any>? {
        /**
         * A null list means no cache and both fetches failed. That is reported the same way as
         * "server not found".
         */
        val servers = getServers() ?: return null
        /**
         * A server matches only on host, port and protocol together. If two entries share all
         * three, the first one in list order wins.
         */
        return servers.firstOrNull {
            it.host == host && it.port == port && it.protocol == protocol
        }?.credentials
    }

    /**
     * Get all available servers (cached or fresh from API).
     * The whole lookup, including network I/O, runs under the mutex.
     */
    suspend fun getServers(): List<ServerCredential>? {
        mutex.withLock {
            val cached = cachedServers
            // For example, a list cached 30 minutes ago is 1,800,000 ms old, below the 3,600,000
            // ms TTL, so it is returned as is. At 61 minutes it counts as stale.
            if (cached != null && (System.currentTimeMillis() - cachedAt) < CACHE_TTL_MS) {
                return cached
            }
            // Stale in-memory cache: return it right away and refresh in background
            if (cached != null) {
                Log.d(TAG, "Cache stale (${(System.currentTimeMillis() - cachedAt) / 1000}s old), returning stale + background refresh")
                triggerBackgroundRefresh()
                return cached
            }
            val disk = loadFromDisk()
            if (disk != null) {
                cachedServers = disk.first
                cachedPlan = disk.second
                cachedAt = disk.third
                // A disk entry between 1 hour and 24 hours old is still returned, but it also
                // starts a refresh. For example, one written 5 hours ago is served once and
                // replaced when the refresh succeeds.
                if ((System.currentTimeMillis() - cachedAt) >= CACHE_TTL_MS) {
                    triggerBackgroundRefresh()
                }
                return disk.first
            }

            // No cache — first: JWT-bearing per-user list.
            val token = tokenStore.getAccessToken()
            if (token != null) {
                try {
                    val result = fetchFromAPI(token)
                    if (result != null) {
                        storeResult(result, SOURCE_JWT)
                        return result.first
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "JWT API fetch failed: ${e.message}")
                }
            }

            // Second: public /api/v1/servers endpoint — no JWT needed.
            try {
                val result = fetchFromPublicAPI()
                if (result != null) {
                    storeResult(result, SOURCE_PUBLIC)
                    return result.first
                }
            } catch (e: Exception) {
                // Reaching here means there is no memory or disk cache. A null return tells the
                // caller to use its static configuration.
                Log.w(TAG, "Public API fetch failed, no cache available", e)
            }

            // Nothing available — caller falls back to its static configuration.
            Log.e(TAG, "No credentials available (no cache, JWT=${token != null}, public API unreachable)")
            FileLogger.w(TAG, "no credentials available — resolver will use STATIC ServerConfig (api=none)")
            return null
        }
    }

    /**
     * Store fetched servers in-memory and on-disk, annotate with source.
     * Called within mutex to avoid race conditions.
     */
    private fun storeResult(result: Pair<List<ServerCredential>, String>, source: String) {
        cachedServers = result.first
        cachedPlan = result.second
        // cachedAt is the local store time. saveToDisk() reads the clock again on its own, so the
        // disk timestamp can differ from this one by a few milliseconds.
        cachedAt = System.currentTimeMillis()
        lastSource = source
        saveToDisk(result.first, result.second, source)
        FileLogger.i(TAG, "fetched ${result.first.size} servers (api=$source, plan=$cachedPlan)")
    }

    /**
     * Re-fetch credentials in background when the cache is stale.
     * Ensures fresh credentials are cached for the next call.
     */
    @Volatile
    private var backgroundRefreshInProgress = false

    private fun triggerBackgroundRefresh() {
        // The flag stops a second launch while one refresh is running. It is cleared in finally,
        // so a failed or empty refresh lets the next stale read try again.
        if (backgroundRefreshInProgress) return
        backgroundRefreshInProgress = true
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val token = tokenStore.getAccessToken()
                // Same priority order as getServers(): JWT first, public fallback.
                val freshResult: Pair<Pair<List<ServerCredential>, String>, String>? =
                    token?.let { fetchFromAPI(it) }?.let { it to SOURCE_JWT }
                        ?: fetchFromPublicAPI()?.let { it to SOURCE_PUBLIC }
                if (freshResult != null) {
                    // Only the store step takes the mutex. The fetch above runs without it, so
                    // getServers() callers are not held up by the network while this refresh is in
                    // flight.
                    mutex.withLock { storeResult(freshResult.first, freshResult.second) }
                    Log.i(TAG, "Background refresh: ${freshResult.first.first.size} servers updated (api=${freshResult.second})")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Background refresh failed: ${e.message}")
            } finally {
                backgroundRefreshInProgress = false
            }
        }
    }

    /** Peek at cached servers WITHOUT any network calls. Returns null if no cache. */
    fun peekServers(): List<ServerCredential>? = cachedServers

    /** The plan tier of the currently cached servers. */
    fun getCurrentPlan(): String = cachedPlan

    /**
     * Force refresh credentials from API. Returns true if successful.
     *
     * JWT first, public fallback; disk cache is skipped.
     */
    suspend fun refresh(): Boolean {
        // Network I/O outside mutex
        return try {
            val token = tokenStore.getAccessToken()
            val freshResult: Pair<Pair<List<ServerCredential>, String>, String>? =
                token?.let { fetchFromAPI(it) }?.let { it to SOURCE_JWT }
                    ?: fetchFromPublicAPI()?.let { it to SOURCE_PUBLIC }
            if (freshResult != null) {
                // Same as the background refresh: the network calls run outside the mutex, and
                // only the in-memory and disk write is locked.
                mutex.withLock { storeResult(freshResult.first, freshResult.second) }
                true
            } else false
        } catch (e: Exception) {
            Log.e(TAG, "Refresh failed", e)
            false
        }
    }

    /** Clear all cached credentials */
    fun clearCache() {
        cachedServers = null
        cachedPlan = "free"
        cachedAt = 0
        lastSource = SOURCE_NONE
        // apply() writes asynchronously. The in-memory fields above are already reset to the same
        // defaults a new instance starts with.
        encryptedPrefs.edit().clear().apply()
    }

    /**
     * Unauthenticated variant of fetchFromAPI: reads the public server list.
     * Same envelope {success, data:{servers:[...]}}; an empty list counts as failure.
     */
    private suspend fun fetchFromPublicAPI(): Pair<List<ServerCredential>, String>? = withContext(Dispatchers.IO) {
        try {
            val resilient = ResilientApiClient(context)
            val response = resilient.get(PUBLIC_SERVERS_PATH)
            if (!response.isSuccess) {
                Log.w(TAG, "Public servers API returned ${response.code}")
                return@withContext null
            }
            val json = JSONObject(response.body)
            if (!json.optBoolean("success", false)) return@withContext null
            val data = json.getJSONObject("data")
            val servers = data.getJSONArray("servers")
            val parsed = parseServers(servers)
            // The public path treats an empty list as a failure. The JWT path does not, so an
            // empty JWT list is stored and cached.
            if (parsed.isEmpty()) return@withContext null
            Log.i(TAG, "Fetched ${parsed.size} servers from PUBLIC list")
            // Public list carries no plan; keep the cached plan, or free if none.
            val plan = cachedPlan.ifBlank { "free" }
            Pair(parsed, plan)
        } catch (e: Exception) {
            Log.w(TAG, "Public servers fetch failed: ${e.message}")
            null
        }
    }

    /**
     * Fetch servers from the API with JWT auth.
     */
    private suspend fun fetchFromAPI(token: String): Pair<List<ServerCredential>, String>? = withContext(Dispatchers.IO) {
        try {
            val resilient = ResilientApiClient(context)
            val result = resilient.get(
                "/api/v1/vpn/servers",
                mapOf("Authorization" to "Bearer $token")
            )
            if (!result.isSuccess) {
                Log.w(TAG, "ResilientApiClient returned ${result.code}")
                return@withContext null
            }
            val json = JSONObject(result.body)
            if (!json.optBoolean("success", false)) return@withContext null

            val data = json.getJSONObject("data")
            val serversArray = data.getJSONArray("servers")
            // A response without a plan field is treated as the free tier.
            val plan = data.optString("plan", "free")

            val servers = parseServers(serversArray)
            Log.i(TAG, "Fetched ${servers.size} servers via ResilientApiClient")
            Pair(servers, plan)
        } catch (e: Exception) {
            Log.w(TAG, "ResilientApiClient fetch failed: ${e.message}")
            null
        }
    }

    /** Parse JSON array of servers into List<ServerCredential> */
    private fun parseServers(arr: JSONArray): List<ServerCredential> {
        val list = mutableListOf<ServerCredential>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // A server with no credentials object gets an empty map. host, port and protocol are
            // required: if any one is missing, getString or getInt throws and the whole list is
            // dropped by the caller's catch.
            val credsObj = obj.optJSONObject("credentials") ?: JSONObject()
            val credsMap = mutableMapOf<String, Any>()
            for (key in credsObj.keys()) {
                credsMap[key] = credsObj.get(key)
            }
            list.add(ServerCredential(
                id = obj.optInt("id", 0),
                host = obj.getString("host"),
                port = obj.getInt("port"),
                protocol = obj.getString("protocol"),
                country = obj.optString("country", ""),
                city = obj.optString("city", ""),
                credentials = credsMap,
                priority = obj.optInt("priority", 100),
            ))
        }
        return list
    }

    /** Save servers + plan to EncryptedSharedPreferences with source + timestamp */
    private fun saveToDisk(servers: List<ServerCredential>, plan: String, source: String) {
        try {
            val arr = JSONArray()
            for (srv in servers) {
                val obj = JSONObject()
                obj.put("id", srv.id)
                obj.put("host", srv.host)
                obj.put("port", srv.port)
                obj.put("protocol", srv.protocol)
                obj.put("country", srv.country)
                obj.put("city", srv.city)
                obj.put("priority", srv.priority)
                // Credential values are written back through JSONObject. After a reload, nested
                // values come back as JSONObject or JSONArray, not as Kotlin maps or lists.
                obj.put("credentials", JSONObject(srv.credentials))
                arr.put(obj)
            }
            encryptedPrefs.edit()
                .putString(KEY_SERVERS_JSON, arr.toString())
                .putString(KEY_PLAN, plan)
                .putString(KEY_SOURCE, source)
                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save cache", e)
        }
    }

    /** Load servers (and plan + timestamp) from encrypted preferences */
    private fun loadFromDisk(): Triple<List<ServerCredential>, String, Long>? {
        return try {
            // With no stored list there is nothing to load, so the plan and timestamp are not
            // checked.
            val serversJson = encryptedPrefs.getString(KEY_SERVERS_JSON, null) ?: return null
            val plan = encryptedPrefs.getString(KEY_PLAN, "free") ?: "free"
            val fetchedAt = encryptedPrefs.getLong(KEY_FETCHED_AT, 0L)

            // Don't load if older than 24 hours
            if (System.currentTimeMillis() - fetchedAt > MAX_CACHE_AGE_MS) {
                Log.w(TAG, "Disk cache expired (>24h)")
                return null
            }

            val arr = JSONArray(serversJson)
            val servers = parseServers(arr)
            // Restore lastSource from disk so cacheInfo() reflects the loaded cache.
            val savedSource = encryptedPrefs.getString(KEY_SOURCE, null)
            // A stored list with no source key is reported as "jwt". lastSource is set here as
            // soon as the list parses, before getServers() copies the list into memory.
            lastSource = savedSource ?: SOURCE_JWT // caches without source key — assume jwt
            Log.i(TAG, "Loaded ${servers.size} servers from disk cache (api=$lastSource)")
            Triple(servers, plan, fetchedAt)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load cache", e)
            null
        }
    }
}
