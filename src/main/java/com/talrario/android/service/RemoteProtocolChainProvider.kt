/*
 * Supplies an ordered list of VPN protocols, served from an in-memory copy when it is still fresh
 * and otherwise fetched from the server. getChain checks isCacheValid first. On a miss it tries
 * fetchFromBenchmarkApi, then fetchFromApi, which goes through parseResponse. Each successful
 * fetch overwrites the shared cache fields and persists them through saveDiskCache. The init block
 * fills those fields from disk via loadDiskCache, and invalidate wipes both copies. Null means
 * neither the cache nor the server produced a usable chain.
 */
package com.talrario.android.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.talrario.android.data.api.ResilientApiClient
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.FileLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Fetches the protocol chain from the server.
 * Caches the result locally with a TTL. Returns null if unavailable so the caller can use its default chain.
 */
@Singleton
class RemoteProtocolChainProvider @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The three fetchers and the disk loader translate protocol names through PROTOCOL_MAP, and
     * lookups are case-sensitive, so "VLESS" is skipped while "vless" maps. Several names share
     * one enum value.
     */
    companion object {
        private const val TAG = "RemoteProtocolChain"
        /**
         * Name of the preferences file that saveDiskCache writes and loadDiskCache reads, using
         * the KEY_ constants below.
         */
        private const val PREFS_NAME = "remote_protocol_chain_cache"
        private const val KEY_CHAIN_JSON = "chain_json"
        private const val KEY_TTL = "ttl_seconds"
        private const val KEY_VERSION = "version"
        private const val KEY_FETCHED_AT = "fetched_at"
        private const val KEY_REGION = "region"
        private const val API_PATH = "/api/v1/protocol-chains"
        private const val BENCHMARK_API_PATH = "/api/v1/protocol-benchmark"

        // Map string protocol names to VpnProtocol enum
        private val PROTOCOL_MAP = mapOf(
            "trusttunnel" to VpnProtocol.TRUST_TUNNEL,
            "trust_tunnel" to VpnProtocol.TRUST_TUNNEL,
            "vless" to VpnProtocol.VLESS_REALITY,
            "trojan" to VpnProtocol.TROJAN,
            "ssh_tunnel" to VpnProtocol.SSH_TUNNEL,
            "ssh-tunnel" to VpnProtocol.SSH_TUNNEL,
            "cloak_openvpn" to VpnProtocol.CLOAK_OPENVPN,
            "cloak-openvpn" to VpnProtocol.CLOAK_OPENVPN,
            "cloak" to VpnProtocol.CLOAK_OPENVPN
        )
    }

    /**
     * Lazy, but the init block calls loadDiskCache, so the preferences are opened during
     * construction anyway.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Created on the first fetch, so a cache hit never builds the client.
     */
    private val apiClient by lazy { ResilientApiClient(context) }

    // In-memory cache
    private var cachedChain: List<VpnProtocol>? = null
    /**
     * TTL in seconds. It stays 3600 until a fetch or disk load replaces it, and the benchmark path
     * always sets 1800.
     */
    private var cachedTtl: Int = 3600
    private var cachedVersion: Int = 0
    /**
     * Epoch milliseconds of the last successful fetch. At 0 the computed age is enormous, so
     * isCacheValid rejects the chain.
     */
    private var fetchedAt: Long = 0
    /**
     * Uppercase two-letter code the chain was fetched for. Null means the chain is not tied to a
     * region, and isCacheValid then accepts any requested region.
     */
    private var cachedRegion: String? = null

    /**
     * Runs before any getChain call, so a chain saved by an earlier process can be returned
     * without a network request.
     */
    init {
        loadDiskCache()
    }

    /**
     * Get protocol chain for current region/network.
     * Returns null if remote chain not available — caller should use default.
     */
    suspend fun getChain(
        region: String?,
        isp: String? = null,
        network: String? = null
    ): List<VpnProtocol>? {
        // Return valid cached chain without any network call.
        // This is the fast path — disk cache is pre-loaded in init().
        if (isCacheValid(region)) {
            val chain = cachedChain
            val ttl = cachedTtl
            val version = cachedVersion
            Log.d(TAG, "Using cached remote chain: $chain (ttl=${ttl}s, v=$version)")
            // Age is shown in whole seconds, for example 900,000 ms since fetchedAt is logged as
            // age=900s.
            FileLogger.i(TAG, "getChain: cache HIT (age=${(System.currentTimeMillis() - fetchedAt) / 1000}s, ttl=${ttl}s) → $chain")
            return chain
        }

        FileLogger.i(TAG, "getChain: cache MISS/EXPIRED (region=$region, net=$network) — fetching benchmark API")

        // Try /api/v1/protocol-benchmark first.
        // If it yields nothing, fall back to /api/v1/protocol-chains.
        // If both fail, return null → caller uses its hardcoded chain.
        return try {
            // Only the region goes to the benchmark endpoint. The isp and network values are used
            // solely by the protocol-chains fallback.
            val benchmarkChain = fetchFromBenchmarkApi(region)
            if (!benchmarkChain.isNullOrEmpty()) {
                Log.i(TAG, "Using benchmark-based chain: $benchmarkChain")
                FileLogger.i(TAG, "getChain: benchmark OK → $benchmarkChain")
                return benchmarkChain
            }

            // Fallback to /api/v1/protocol-chains endpoint
            FileLogger.w(TAG, "getChain: benchmark returned null/empty — trying protocol-chains API")
            val fetched = fetchFromApi(region, isp, network)
            if (!fetched.isNullOrEmpty()) {
                Log.i(TAG, "Fetched remote chain: $fetched (region=$region)")
                FileLogger.i(TAG, "getChain: protocol-chains API OK → $fetched (region=$region)")
                return fetched
            }

            // Both endpoints failed → null → hardcoded fallback
            FileLogger.w(TAG, "getChain: all remote sources failed → null (caller falls to hardcoded)")
            null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch remote chain: ${e.message}")
            FileLogger.w(TAG, "getChain: fetch exception: ${e.message}")
            null  // null = caller uses default
        }
    }

    /**
     * Invalidate in-memory and disk cache.
     */
    fun invalidate() {
        // cachedTtl and cachedVersion keep their old values here, but they are overwritten by the
        // next successful fetch. With cachedChain null, isCacheValid fails regardless.
        cachedChain = null
        fetchedAt = 0
        cachedRegion = null
        // clear() removes every key in the file, so loadDiskCache in the next process finds no
        // chain and leaves the defaults in place.
        prefs.edit().clear().apply()
        Log.i(TAG, "Cache invalidated")
    }

    // ─── Benchmark API fetcher ─────────────────────────────────

    /**
     * Fetch the protocol chain from the `/api/v1/protocol-benchmark` endpoint.
     * Expects `{"success":true, "data":{"chain":[...]}}`; unknown protocol names are skipped.
     *
     * @return ordered chain, or null on failure
     */
    private suspend fun fetchFromBenchmarkApi(region: String?): List<VpnProtocol>? = withContext(Dispatchers.IO) {
        try {
            // Only append the region if it is an ISO code
            val path = if (isIsoRegion(region)) {
                "$BENCHMARK_API_PATH?region=${region!!.uppercase(Locale.ROOT)}"
            } else {
                BENCHMARK_API_PATH  // no ?region=
            }
            val response = apiClient.get(path)

            if (!response.isSuccess) {
                // Only the first 200 characters of the body are logged.
                FileLogger.w(TAG, "fetchFromBenchmarkApi: HTTP ${response.code} (isSuccess=false) body=${response.body.take(200)}")
                return@withContext null
            }

            val json = response.json()
            // A missing "success" field counts as false.
            if (!json.optBoolean("success", false)) {
                FileLogger.w(TAG, "fetchFromBenchmarkApi: json.success=false body=${response.body.take(200)}")
                return@withContext null
            }

            val data = json.optJSONObject("data") ?: return@withContext null
            val chainArray = data.optJSONArray("chain") ?: return@withContext null
            // An empty chain yields null so that getChain moves on to the protocol-chains
            // endpoint.
            if (chainArray.length() == 0) return@withContext null

            val chain = mutableListOf<VpnProtocol>()
            for (i in 0 until chainArray.length()) {
                val name = chainArray.optString(i) ?: continue
                // The second lookup turns hyphens into underscores, so "trust-tunnel" becomes
                // "trust_tunnel" and maps to TRUST_TUNNEL. Any name that still has no match is
                // dropped.
                val protocol = PROTOCOL_MAP[name] ?: PROTOCOL_MAP[name.replace("-", "_")]
                if (protocol != null) chain.add(protocol)
            }

            if (chain.isEmpty()) {
                return@withContext null
            }

            // Cache with 30-min TTL
            cachedChain = chain
            // A fixed 30-minute TTL and version 0 are used; the benchmark response supplies
            // neither.
            cachedTtl = 1800
            cachedVersion = 0
            fetchedAt = System.currentTimeMillis()
            cachedRegion = if (isIsoRegion(region)) region!!.uppercase(Locale.ROOT) else null
            saveDiskCache()

            Log.i(TAG, "Benchmark chain fetched: $chain (${chain.size} protocols, region=${cachedRegion})")
            chain
        } catch (e: Exception) {
            Log.w(TAG, "Benchmark API fetch error: ${e.message}")
            null
        }
    }

    /** ISO 3166-1 alpha-2 check (e.g., "RU", "DE"). */
    private fun isIsoRegion(region: String?): Boolean {
        // Accepts exactly two ASCII letters after trimming, in either case: "ru" passes, while
        // "RUS", "" and null fail.
        return region != null && region.trim().matches(Regex("^[A-Za-z]{2}$"))
    }

    private fun isCacheValid(requestedRegion: String? = null): Boolean {
        if (cachedChain.isNullOrEmpty()) return false
        // Only invalidate by region if requestedRegion is a real ISO code.
        val normalizedRegion = if (isIsoRegion(requestedRegion)) {
            requestedRegion!!.trim().uppercase(Locale.ROOT)
        } else {
            null
        }
        // Region mismatch invalidates only when both codes are known. With a cached "DE", a
        // request for "ru" becomes "RU" and is a miss. A request for null or "Europe" skips this
        // check.
        if (normalizedRegion != null && cachedRegion != null && cachedRegion != normalizedRegion) {
            return false
        }
        // Seconds to milliseconds: 1800 becomes 1,800,000. A fetch 1,000,000 ms old is then still
        // valid, while a TTL of 0 disables the cache entirely.
        val ttl = cachedTtl * 1000L
        if (ttl == 0L) return false
        return (System.currentTimeMillis() - fetchedAt) < ttl
    }

    private suspend fun fetchFromApi(
        region: String?,
        isp: String?,
        network: String?
    ): List<VpnProtocol>? = withContext(Dispatchers.IO) {
        try {
            val params = buildString {
                append("region=$region")
                // isp and network are UTF-8 URL-encoded and appended only when non-blank.
                if (!isp.isNullOrBlank()) append("&isp=${URLEncoder.encode(isp, "UTF-8")}")
                if (!network.isNullOrBlank()) append("&network=${URLEncoder.encode(network, "UTF-8")}")
            }
            val path = "$API_PATH?$params"
            val response = apiClient.get(path)

            if (!response.isSuccess) return@withContext null

            val json = response.json()
            if (!json.optBoolean("success", false)) return@withContext null

            val data = json.optJSONObject("data") ?: return@withContext null
            // On success, parseResponse also overwrites the shared cache fields and saves them to
            // disk.
            parseResponse(data, region)
        } catch (e: Exception) {
            Log.w(TAG, "API fetch error: ${e.message}")
            null
        }
    }

    private fun parseResponse(
        data: JSONObject,
        region: String?
    ): List<VpnProtocol>? {
        val chainArray = data.optJSONArray("chain") ?: return null
        if (chainArray.length() == 0) return null

        val chain = mutableListOf<VpnProtocol>()
        for (i in 0 until chainArray.length()) {
            val name = chainArray.optString(i) ?: continue
            // Unlike the benchmark path, only exact map keys are accepted here; there is no
            // hyphen-to-underscore retry.
            val protocol = PROTOCOL_MAP[name]
            if (protocol != null) chain.add(protocol)
        }

        if (chain.isEmpty()) return null

        // Cache the result
        cachedChain = chain
        // TTL and version come from the payload, defaulting to 3600 and 0. A server TTL of 0 makes
        // isCacheValid reject this chain on every later call.
        cachedTtl = data.optInt("ttl", 3600)
        cachedVersion = data.optInt("version", 0)
        fetchedAt = System.currentTimeMillis()
        // The region is trimmed and uppercased so it compares equal to the value that isCacheValid
        // normalizes.
        cachedRegion = if (isIsoRegion(region)) region!!.trim().uppercase(Locale.ROOT) else null
        saveDiskCache()

        return chain
    }

    private fun loadDiskCache() {
        try {
            // With nothing stored, the in-memory defaults stay as they are and the first getChain
            // call goes to the network.
            val chainJson = prefs.getString(KEY_CHAIN_JSON, null) ?: return
            val arr = JSONArray(chainJson)
            val chain = mutableListOf<VpnProtocol>()
            for (i in 0 until arr.length()) {
                PROTOCOL_MAP[arr.optString(i) ?: continue]?.let { chain.add(it) }
            }
            // The other fields are restored only when at least one stored name still maps.
            // Malformed JSON throws into the catch below and also leaves the cache empty.
            if (chain.isNotEmpty()) {
                cachedChain = chain
                cachedTtl = prefs.getInt(KEY_TTL, 3600)
                cachedVersion = prefs.getInt(KEY_VERSION, 0)
                // Restoring the original fetch time means the TTL keeps counting across process
                // restarts instead of starting over.
                fetchedAt = prefs.getLong(KEY_FETCHED_AT, 0)
                cachedRegion = prefs.getString(KEY_REGION, null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load disk cache: ${e.message}")
        }
    }

    private fun saveDiskCache() {
        try {
            val arr = JSONArray()
            cachedChain?.forEach { proto ->
                // Reverse-lookup the string key for the protocol
                val key = PROTOCOL_MAP.entries.find { it.value == proto }?.key
                if (key != null) arr.put(key)
            }
            // apply() writes asynchronously, and failures are only logged; the in-memory cache
            // stays in use either way.
            prefs.edit()
                .putString(KEY_CHAIN_JSON, arr.toString())
                .putInt(KEY_TTL, cachedTtl)
                .putInt(KEY_VERSION, cachedVersion)
                .putLong(KEY_FETCHED_AT, fetchedAt)
                .putString(KEY_REGION, cachedRegion)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save disk cache: ${e.message}")
        }
    }
}
