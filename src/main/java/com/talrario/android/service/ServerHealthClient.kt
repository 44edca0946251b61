package com.talrario.android.service

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads server health data from a hosted feed JSON.
 *
 * The feed is a static JSON file served under /files/server-health.json.
 * Client downloads it, caches for 30 min, picks the best working (server, protocol) pair.
 */
@Singleton
class ServerHealthClient @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val TAG = "ServerHealthClient"
        private const val HEALTH_PATH = "/files/server-health.json"
        private const val CACHE_TTL_MS = 30 * 60 * 1000L // 30 minutes
        private const val FETCH_TIMEOUT_MS = 5000
        private const val CACHE_FILE = "server-health-cache.json"
    }

    // Cache
    private var cachedData: List<ServerHealth>? = null
    private var lastFetchTime = 0L

    /**
     * User's connection region (RU, KZ, BY, etc.).
     * Used to filter out nodes/protocols blocked in this region.
     * Client-side cache — no server request needed.
     */
    @Volatile
    var userRegion: String = "RU"
        set(value) {
            // Values are stored trimmed and upper-cased so they match the region sets in the feed.
            // Blank input is ignored and keeps the previous region.
            val normalized = value.trim().uppercase()
            if (normalized.isNotEmpty()) field = normalized
        }

    data class ServerHealth(
        val ip: String,
        val city: String,
        val country: String = "",
        val priority: Int,
        val status: String,  // e.g. healthy, full_blocked, offline
        val latencyMs: Int?,
        val protocols: Map<String, Boolean>,  // protocol name → available
        /** Per-protocol crowdsource success rate (0.0–1.0). Absent = no data. */
        val crowdsourceRates: Map<String, Float> = emptyMap(),
        val nodeUnavailableRegions: Set<String> = emptySet(),
        val protocolUnavailableRegions: Map<String, Set<String>> = emptyMap(),
    )

    /**
     * True when the node itself is listed for userRegion, or when proto is non-null and that
     * protocol lists userRegion. A null proto checks the node only.
     */
    private fun deadForRegion(s: ServerHealth, proto: String?): Boolean {
        val region = userRegion
        if (region.isNotEmpty() && region in s.nodeUnavailableRegions) return true
        if (proto != null) {
            val regions = s.protocolUnavailableRegions[proto]
            if (!regions.isNullOrEmpty() && region.isNotEmpty() && region in regions) {
                return true
            }
        }
        return false
    }

    /**
     * Fetch server health data (cached 30 min).
     * Returns null if the network fetch fails.
     */
    suspend fun getHealthData(): List<ServerHealth>? {
        // Return fresh cache
        if (cachedData != null && System.currentTimeMillis() - lastFetchTime < CACHE_TTL_MS) {
            return cachedData
        }
        com.talrario.android.util.FileLogger.i(TAG, "getHealthData: cache miss — trying disk then network")

        // Try disk cache first (for cold start)
        val diskCached = readDiskCache()
        if (diskCached != null) {
            cachedData = diskCached
            // Not fresh but usable — refresh in background
            lastFetchTime = System.currentTimeMillis() - CACHE_TTL_MS + 300_000 // retry after 5 min
            // The disk copy is returned at once while the network fetch runs on its own scope, so
            // a cold start never waits on the network when a disk file under 2 hours old exists.
            refreshInBackground()
            return diskCached
        }

        // Fetch from network
        return try {
            val fresh = fetchFromNetwork()
            if (fresh != null) {
                    cachedData = fresh
                    lastFetchTime = System.currentTimeMillis()
                    saveDiskCache(fresh)
                    com.talrario.android.util.FileLogger.i(TAG, "getHealthData: network OK — ${fresh.size} servers loaded")
                    fresh
            } else {
                    com.talrario.android.util.FileLogger.w(TAG, "getHealthData: network fetch returned null")
                    // Here fresh is null, so this returns null even when older cachedData exists
                    // in memory.
                    fresh
            }
        } catch (e: Exception) {
            Log.w(TAG, "Health fetch failed: ${e.message}")
            com.talrario.android.util.FileLogger.w(TAG, "getHealthData: network fetch exception: ${e.message}")
            null
        }
    }

    /**
     * Force-refresh the feed, bypassing the 30 min in-memory cache.
     * Falls back to the previously cached data if the fetch fails.
     *
     * Parses + caches the result immediately (not in background) — UI can call
     * getWorkingPairs / getLiveLocationName synchronously after this returns.
     */
    suspend fun refreshNow(): List<ServerHealth>? {
        return try {
            val fresh = fetchFromNetwork()
            if (fresh != null) {
                cachedData = fresh
                lastFetchTime = System.currentTimeMillis()
                saveDiskCache(fresh)
                com.talrario.android.util.FileLogger.i(TAG, "refreshNow: ${fresh.size} servers loaded")
            }
            // A failed or empty network result keeps the previous in-memory data and leaves
            // lastFetchTime untouched.
            fresh ?: cachedData
        } catch (e: Exception) {
            Log.w(TAG, "refreshNow failed: ${e.message}")
            cachedData
        }
    }

    /**
     * Get working (server_ip, protocol) pairs, sorted by priority. Servers
     * dead in the user's region are excluded entirely; protocols dead in the
     * user's region are dropped from each server's pair list.
     */
    fun getWorkingPairs(
        protocolPriority: List<String> = listOf("trusttunnel", "vless", "ssh_tunnel", "cloak", "trojan")
    ): List<WorkingPair> {
        // No cached data gives an empty list. This never triggers a fetch, so callers must load
        // via getHealthData or refreshNow first.
        val servers = cachedData ?: return emptyList()

        // Drops dead statuses first, then keeps only protocols that are available, not
        // region-blocked and named in protocolPriority, so a feed protocol outside that list never
        // yields a pair.
        return servers
            .filter { it.status != "full_blocked" && it.status != "offline" }
            .flatMap { server ->
                server.protocols.entries
                    .filter { (proto, available) ->
                        available && !deadForRegion(server, proto) && proto in protocolPriority
                    }
                    .map { (proto, _) ->
                        WorkingPair(
                            serverIp = server.ip,
                            city = server.city,
                            protocol = proto,
                            priority = server.priority,
                            latencyMs = server.latencyMs,
                        )
                    }
            }
            .sortedWith(WorkingPairOrder.by(protocolPriority))
    }

    /**
     * Check if a specific protocol is known to be available on a server.
     * Accounts for user's region: returns false for protocols/nodes dead in the
     * user's region even when global status says "healthy".
     */
    fun isProtocolAvailable(serverIp: String, protocolName: String): Boolean {
        val servers = cachedData
        // An empty or missing feed means "available", the opposite of an unknown IP in a loaded
        // feed, which returns false below.
        if (servers.isNullOrEmpty()) return true // No data = assume available

        val server = servers.find { it.ip == serverIp } ?: return false
        if (deadForRegion(server, protocolName)) return false
        // A protocol absent from the server's map also counts as available. Only an explicit false
        // in the feed rejects it.
        return server.protocols[protocolName] ?: true
    }

    /**
     * Get the priority score for a server IP.
     * Returns 100 if no data available.
     */
    fun getPriority(serverIp: String): Int {
        // 100 is the same default the parser uses for a missing priority, so unknown IPs and
        // servers without a priority rank alike.
        val servers = cachedData ?: return 100
        return servers.find { it.ip == serverIp }?.priority ?: 100
    }

    /**
     * Whether the server IP appears anywhere in the cached feed, whatever its
     * status. Servers missing from the feed are "unknown".
     */
    fun knowsServer(serverIp: String): Boolean {
        return cachedData?.any { it.ip == serverIp } ?: false
    }

    /**
     * Whether the server has the protocol listed in its feed entry. Unknown
     * servers return false — use `knowsServer()` first to distinguish "not in
     * feed" from "in feed but protocol not advertised".
     */
    fun servesProtocol(serverIp: String, protocolName: String): Boolean {
        val servers = cachedData ?: return false
        // This checks only that the key exists. A protocol listed with available=false still
        // counts as served.
        return servers.find { it.ip == serverIp }?.protocols?.containsKey(protocolName) == true
    }

    /**
     * IPs matching a user-selected country/region (raw country field,
     * e.g. "DE" or "DE:Frankfurt"). Matches against the feed's country
     * and city fields via the CountryCodes helpers.
     *
     * Returns an empty set when:
     *  - there is no cached feed
     *  - selected country is empty / "auto" / unrecognized
     *  - no servers in the feed match
     */
    fun ipsForSelection(selectedCountry: String): Set<String> {
        val servers = cachedData ?: return emptySet()
        val expected = com.talrario.android.util.CountryCodes.baseCode(selectedCountry)
        // An unrecognized selection is taken to come back from baseCode as an empty string. Either
        // that or "auto" means no filtering, returned as an empty set.
        if (expected.isEmpty() || expected == "auto") return emptySet()
        val cityHint = com.talrario.android.util.CountryCodes.cityHint(selectedCountry)
        return servers.asSequence()
            .filter { s ->
                val code = com.talrario.android.util.CountryCodes.codeForName(s.country)
                    ?: com.talrario.android.util.CountryCodes.codeForServerName(s.city)
                if (code != expected) return@filter false
                if (cityHint.isEmpty()) return@filter true
                // The city hint is matched as a case-insensitive substring, so a server is kept
                // when the hint appears anywhere in its city.
                s.city.contains(cityHint, ignoreCase = true)
            }
            .map { it.ip }
            .toSet()
    }

    /**
     * Lightweight snapshot of feed freshness for diagnostics surfaces.
     * Returns Pair(serverCount, ageMs) — age is -1 if no data has been
     * fetched yet in this process. Doesn't trigger a fetch.
     */
    fun feedSnapshot(): Pair<Int, Long> {
        val servers = cachedData ?: return 0 to -1L
        // lastFetchTime may be backdated by the disk-cache path, so after a disk load the age
        // starts near TTL minus 5 min rather than 0.
        val age = System.currentTimeMillis() - lastFetchTime
        return servers.size to age
    }

    /**
     * Resolve the live city/country for a server IP from the cached feed.
     * Returns null when the feed has no entry for the IP — callers should
     * fall back to a static lookup. No network call.
     */
    fun getLiveLocationName(serverIp: String): String? {
        val servers = cachedData ?: return null
        val server = servers.find { it.ip == serverIp } ?: return null
        return when {
            // Prefers "city, country", then whichever single field is non-blank. Null when both
            // are blank.
            server.city.isNotBlank() && server.country.isNotBlank() -> "${server.city}, ${server.country}"
            server.city.isNotBlank() -> server.city
            server.country.isNotBlank() -> server.country
            else -> null
        }
    }

    /**
     * Return just the country for a server IP from the cached feed.
     * Returns null if no data or the country is blank.
     */
    fun getLiveCountry(serverIp: String): String? {
        val servers = cachedData ?: return null
        return servers.find { it.ip == serverIp }?.country?.takeIf { it.isNotBlank() }
    }

    /**
     * Is this server known to be completely blocked?
     */
    fun isBlocked(serverIp: String): Boolean {
        val servers = cachedData ?: return false
        val server = servers.find { it.ip == serverIp }
        // Unknown IPs give false because the safe-call yields null, and null never equals either
        // status.
        return server?.status == "full_blocked" || server?.status == "offline"
    }

    /**
     * Is the entire node completely unusable for this user's region?
     *
     * Returns true when:
     *   1. status == "full_blocked"/"offline"
     *   2. the node's unavailable_for_regions contains userRegion
     */
    fun isNodeDeadForRegion(serverIp: String): Boolean {
        val servers = cachedData ?: return false
        val server = servers.find { it.ip == serverIp } ?: return false
        // Unlike isServerDeadByHealth, this ignores protocol-level region blocks and a false
        // "available" flag.
        if (server.status == "full_blocked" || server.status == "offline") return true
        return deadForRegion(server, null)
    }

    /**
     * Crowdsource success rate for a specific protocol on a server.
     * Returns 0.0–1.0, or null if the feed has no rate for it.
     */
    fun getCrowdsourceRate(serverIp: String, protocolName: String): Float? {
        val servers = cachedData ?: return null
        return servers.find { it.ip == serverIp }?.crowdsourceRates?.get(protocolName)
    }

    /**
     * Should we skip this server/protocol BEFORE trying it?
     *
     * Based on the hosted feed: full_blocked/offline status, region-blocked
     * node or protocol, or a protocol explicitly marked unavailable.
     */
    fun isServerDeadByHealth(serverIp: String, protocol: String?): Boolean {
        val servers = cachedData ?: return false
        val server = servers.find { it.ip == serverIp } ?: return false

        // Health feed says this node is completely dead
        if (server.status == "full_blocked" || server.status == "offline") return true

        // Blocked in the user's region — node or protocol-level
        if (deadForRegion(server, protocol)) return true

        // Protocol explicitly disabled in feed
        if (protocol != null && server.protocols[protocol] == false) return true

        return false
    }

    /**
     * Whether we have any health data.
     */
    fun hasData(): Boolean = !cachedData.isNullOrEmpty()

    // ========================================================================
    // Probe Result — one (server, protocol) connectivity check outcome
    // ========================================================================

    data class ProbeResult(
        val ip: String,
        val port: Int,
        val proto: String,
        val ok: Boolean,
        val latencyMs: Long?,
    )

    // ========================================================================
    // Private
    // ========================================================================

    private fun refreshInBackground() {
        // A new scope per call is not tied to any lifecycle, and repeated cache misses can start
        // overlapping fetches. The last one to finish wins cachedData and the disk file.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val fresh = fetchFromNetwork()
                if (fresh != null) {
                    cachedData = fresh
                    lastFetchTime = System.currentTimeMillis()
                    saveDiskCache(fresh)
                    Log.i(TAG, "Background refresh: ${fresh.size} servers")
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Fetch the hosted health feed with multi-host failover.
     * Reports outcomes to EndpointRegistry so host ordering learns from real
     * connectivity.
     */
    private suspend fun fetchFromNetwork(): List<ServerHealth>? = withContext(Dispatchers.IO) {
        val registry = com.talrario.android.data.api.EndpointRegistry.get()
        // Hosts are tried in registry order, and the first non-empty parsed feed wins. Every
        // attempt is reported so the order can adapt. A null result means every host failed.
        for (host in registry.orderedHosts("health_feeds")) {
            val start = System.currentTimeMillis()
            try {
                val url = java.net.URL(com.talrario.android.data.api.BackendOverride.url("https://$host$HEALTH_PATH"))
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = FETCH_TIMEOUT_MS
                conn.readTimeout = FETCH_TIMEOUT_MS
                conn.requestMethod = "GET"

                val code = conn.responseCode
                if (code != 200) {
                    conn.disconnect()
                    registry.noteHostOutcome(
                        "health_feeds", host, false, code, null,
                        System.currentTimeMillis() - start,
                    )
                    // A non-200 status is recorded as a failure with that code and skips to the
                    // next host without reading the body.
                    continue
                }

                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                val parsed = parseHealthJson(response)
                // A feed that parses but has no servers is treated like a failure, so an empty
                // file on one host cannot blank out the list.
                if (parsed.isNotEmpty()) {
                    registry.noteHostOutcome(
                        "health_feeds", host, true, 200, null,
                        System.currentTimeMillis() - start,
                    )
                    return@withContext parsed
                }
                // Empty feed — try next host
                registry.noteHostOutcome(
                    "health_feeds", host, false, code, null,
                    System.currentTimeMillis() - start,
                )
            } catch (e: Exception) {
                Log.w(TAG, "Network fetch error via $host: ${e.message}")
                // Exceptions are reported with code 0 and the exception itself, which separates
                // transport or parse errors from HTTP status failures.
                registry.noteHostOutcome(
                    "health_feeds", host, false, 0, e,
                    System.currentTimeMillis() - start,
                )
            }
        }
        null
    }

    private fun parseHealthJson(jsonStr: String): List<ServerHealth> {
        val root = JSONObject(jsonStr)
        // A missing "servers" array gives an empty list, which fetchFromNetwork treats as a failed
        // host.
        val serversArray = root.optJSONArray("servers") ?: return emptyList()

        return (0 until serversArray.length()).map { i ->
            val s = serversArray.getJSONObject(i)
            val protocols = mutableMapOf<String, Boolean>()
            val rates = mutableMapOf<String, Float>()
            val protoUnavailRegions = mutableMapOf<String, Set<String>>()
            val protosObj = s.optJSONObject("protocols")
            if (protosObj != null) {
                for (key in protosObj.keys()) {
                    val proto = protosObj.getJSONObject(key)
                    // A protocol entry without "available" defaults to true. A protocol value that
                    // is not an object throws and fails the whole parse.
                    protocols[key] = proto.optBoolean("available", true)
                    if (proto.has("crowdsource_success_rate")) {
                        // The rate is stored only when the key is present. A non-numeric value
                        // falls back to -1.0, which lies outside the documented 0.0–1.0 range.
                        rates[key] = proto.optDouble("crowdsource_success_rate", -1.0).toFloat()
                    }
                    val regArr = proto.optJSONArray("unavailable_for_regions")
                    // Empty protocol region arrays are not stored, matching saveDiskCache, which
                    // writes only non-empty sets.
                    if (regArr != null && regArr.length() > 0) {
                        val set = mutableSetOf<String>()
                        for (j in 0 until regArr.length()) set.add(regArr.optString(j))
                        protoUnavailRegions[key] = set
                    }
                }
            }

            val nodeRegions = mutableSetOf<String>()
            val topLevelRegs = s.optJSONArray("unavailable_for_regions")
            if (topLevelRegs != null) {
                for (j in 0 until topLevelRegs.length()) nodeRegions.add(topLevelRegs.optString(j))
            }

            // Missing fields default to an empty ip, city and country, priority 100 and status
            // "healthy". latency_ms that is absent or JSON null becomes null.
            ServerHealth(
                ip = s.optString("ip", ""),
                city = s.optString("city", ""),
                country = s.optString("country", ""),
                priority = s.optInt("priority", 100),
                status = s.optString("status", "healthy"),
                latencyMs = if (s.isNull("latency_ms")) null else s.optInt("latency_ms"),
                protocols = protocols,
                crowdsourceRates = rates,
                nodeUnavailableRegions = nodeRegions,
                protocolUnavailableRegions = protoUnavailRegions,
            )
        }
    }

    private fun readDiskCache(): List<ServerHealth>? {
        val file = java.io.File(context.filesDir, CACHE_FILE)
        if (!file.exists()) return null

        // Ignore cache files older than 2 hours
        if (System.currentTimeMillis() - file.lastModified() > 2 * 60 * 60 * 1000L) return null

        return try {
            parseHealthJson(file.readText())
        } catch (e: Exception) {
            Log.w(TAG, "Disk cache read error: ${e.message}")
            null
        }
    }

    /**
     * The written layout mirrors what parseHealthJson reads, so the disk copy round-trips through
     * the same parser. Write errors are only logged.
     */
    private fun saveDiskCache(data: List<ServerHealth>) {
        try {
            val file = java.io.File(context.filesDir, CACHE_FILE)
            val root = JSONObject()
            val arr = org.json.JSONArray()
            for (s in data) {
                val obj = JSONObject()
                obj.put("ip", s.ip)
                obj.put("city", s.city)
                obj.put("country", s.country)
                obj.put("priority", s.priority)
                obj.put("status", s.status)
                // A null latency is omitted, and the parser's isNull check maps the missing key
                // back to null.
                if (s.latencyMs != null) obj.put("latency_ms", s.latencyMs)
                val protosObj = JSONObject()
                for ((name, avail) in s.protocols) {
                    val pObj = JSONObject().put("available", avail)
                    s.crowdsourceRates[name]?.let { pObj.put("crowdsource_success_rate", it.toDouble()) }
                    val regs = s.protocolUnavailableRegions[name]
                    if (!regs.isNullOrEmpty()) {
                        pObj.put("unavailable_for_regions", org.json.JSONArray(regs.toList()))
                    }
                    protosObj.put(name, pObj)
                }
                obj.put("protocols", protosObj)
                if (s.nodeUnavailableRegions.isNotEmpty()) {
                    obj.put("unavailable_for_regions", org.json.JSONArray(s.nodeUnavailableRegions.toList()))
                }
                arr.put(obj)
            }
            root.put("servers", arr)
            file.writeText(root.toString())
        } catch (e: Exception) {
            Log.w(TAG, "Disk cache write error: ${e.message}")
        }
    }

    data class WorkingPair(
        val serverIp: String,
        val city: String,
        val protocol: String,
        val priority: Int,
        val latencyMs: Int?,
    )
}
