package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.data.repository.CredentialProvider
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.CountryCodes
import com.talrario.android.util.FileLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Resolves the active server list for a given protocol from the API cache
 * (with hardcoded [ServerConfig] fallbacks), and keeps a persisted local
 * blacklist of recently failed servers under [PREFS_NAME].
 *
 * Non-escalated failures expire after [LOCAL_BLACKLIST_TTL_MS];
 * escalated (multiple-strike) failures expire after the much longer
 * [ESCALATED_BLACKLIST_TTL_MS].
 */
@Singleton
class DynamicServerResolver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val credentialProvider: CredentialProvider,
    private val serverHealthClient: ServerHealthClient,
) {
    companion object {
        private const val TAG = "DynamicServerResolver"
        private const val PREFS_NAME = "server_blacklist"
        private const val KEY_BLACKLIST = "entries_v2"
        /** Cool-down for a non-escalated strike. */
        private const val LOCAL_BLACKLIST_TTL_MS = 5L * 60 * 1000
        /** Cool-down once strikes reach [ESCALATION_STRIKES]. */
        private const val ESCALATED_BLACKLIST_TTL_MS = 6L * 60 * 60 * 1000 // 6h
        /** Strike count at which escalation kicks in. */
        private const val ESCALATION_STRIKES = 3
        /** Forget strike history if last failure is older than this. */
        private const val STRIKE_WINDOW_MS = 24L * 60 * 60 * 1000 // 24h
    }

    private val BLOCKED_PROTOCOLS: Map<String, Set<String>> = emptyMap()

    /** Per-host failure record. */
    private data class Entry(val failedAt: Long, val strikes: Int, val until: Long)

    private val localBlacklist = mutableMapOf<String, Entry>()
    private var loaded = false

    private fun prefs() = context.getSharedPreferences(PREFS_NAME, 0)

    /**
     * The flag is set before reading, so a corrupt or unreadable prefs value is tried once only.
     * The map then stays empty for the life of this singleton instead of failing on every call.
     */
    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        try {
            val raw = prefs().getString(KEY_BLACKLIST, null) ?: return
            val json = JSONObject(raw)
            val now = System.currentTimeMillis()
            for (host in json.keys()) {
                val o = json.getJSONObject(host)
                val until = o.optLong("until", 0L)
                // Entries whose cool-down has already ended are skipped on load. Missing failedAt
                // or strikes default to now and 1.
                if (until > now) {
                    localBlacklist[host] = Entry(
                        failedAt = o.optLong("failedAt", now),
                        strikes = o.optInt("strikes", 1),
                        until = until,
                    )
                }
            }
            if (localBlacklist.isNotEmpty()) {
                Log.d(TAG, "Loaded ${localBlacklist.size} blacklisted server(s) from disk")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Blacklist load failed: ${e.message}")
        }
    }

    private fun persist() {
        try {
            val json = JSONObject()
            val now = System.currentTimeMillis()
            for ((host, e) in localBlacklist) {
                // Only unexpired entries go to disk. An entry still kept in memory for its strike
                // history is not written, so after a restart its strike count starts again at 1.
                if (e.until > now) {
                    json.put(host, JSONObject().put("failedAt", e.failedAt).put("strikes", e.strikes).put("until", e.until))
                }
            }
            // apply() updates the in-memory prefs at once and writes to disk in the background. A
            // crash right after a mark can lose it.
            prefs().edit().putString(KEY_BLACKLIST, json.toString()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Blacklist persist failed: ${e.message}")
        }
    }

    /**
     * Records a strike for [serverHost]. On repeated strikes within
     * [STRIKE_WINDOW_MS], cool-down grows to [ESCALATED_BLACKLIST_TTL_MS].
     */
    fun markServerFailed(serverHost: String) {
        ensureLoaded()
        val now = System.currentTimeMillis()
        // With no entry the gap is Long.MAX_VALUE, so a first failure always starts at strike 1. A
        // failure 24h or more after the previous one also resets to 1.
        val sinceLastFailure = localBlacklist[serverHost]?.let { now - it.failedAt } ?: Long.MAX_VALUE
        // Strikes only grow while failures arrive within STRIKE_WINDOW_MS of the last one, and are
        // capped at 6. For example, three failures an hour apart give strikes 1, 2, 3, and the
        // third gets the 6h cool-down.
        val strikes = if (sinceLastFailure < STRIKE_WINDOW_MS) {
            (localBlacklist[serverHost]!!.strikes + 1).coerceAtMost(6) // cap
        } else 1
        // Strikes 1 and 2 get 5 minutes. Strike 3 and above get 6 hours, so a host that keeps
        // failing stays out for most of a day.
        val ttl = if (strikes >= ESCALATION_STRIKES) ESCALATED_BLACKLIST_TTL_MS else LOCAL_BLACKLIST_TTL_MS
        localBlacklist[serverHost] = Entry(now, strikes, now + ttl)
        persist()
        Log.d(TAG, "Blacklisted $serverHost — strike $strikes, ${ttl / 60_000} min")
    }

    /**
     * Clears any active blacklist for [serverHost] after a successful connection.
     */
    fun reportServerSuccess(serverHost: String) {
        ensureLoaded()
        if (localBlacklist.remove(serverHost) != null) {
            persist()
            Log.d(TAG, "Blacklist cleared for $serverHost (connect success)")
        }
    }

    /**
     * Fully clears any cool-down for [serverHost] — including escalated entries.
     * Call when the user EXPLICITLY picks a host (MANUAL mode).
     */
    fun clearForHost(serverHost: String) {
        // This behaves exactly like reportServerSuccess: the entry goes whatever its strike count.
        // A later failure therefore starts again at strike 1.
        ensureLoaded()
        if (localBlacklist.remove(serverHost) != null) {
            persist()
            Log.d(TAG, "Blacklist fully cleared for $serverHost (explicit user selection)")
        }
    }

    /** Clears all non-escalated local blacklist entries. */
    fun clearBlacklist() {
        ensureLoaded()
        val size = localBlacklist.size
        // Preserve escalated entries — those are "likely dead", not transient.
        val kept = localBlacklist.filterValues { it.strikes >= ESCALATION_STRIKES }
        localBlacklist.clear()
        localBlacklist.putAll(kept)
        persist()
        Log.d(TAG, "Local blacklist cleared (${size - kept.size} transient entries; ${kept.size} dead kept)")
    }

    /** True if [serverHost] is currently in the local blacklist window. */
    private fun isLocallyBlacklisted(serverHost: String): Boolean {
        ensureLoaded()
        val entry = localBlacklist[serverHost] ?: return false
        val now = System.currentTimeMillis()
        // The cool-down is over, but the entry stays in memory until the strike window has also
        // passed. A failure soon after the cool-down then still counts as a further strike instead
        // of starting over at 1.
        if (now > entry.until) {
            // Entries are removed here only once both `until` and the 24h window are behind us.
            // Until then they are answered as not blacklisted but keep their strike count.
            if (now - entry.failedAt >= STRIKE_WINDOW_MS) {
                localBlacklist.remove(serverHost)
                persist()
            }
            return false
        }
        return true
    }

    /** Read-only view: true if [serverHost] is currently blacklisted. */
    fun isServerFailedRecently(serverHost: String): Boolean = isLocallyBlacklisted(serverHost)

    suspend fun getServers(
        protocol: VpnProtocol,
        region: UserRegion,
        selectedCountry: String = "auto",
        skipHealthFilter: Boolean = false,
    ): List<VpnConfig> {
        val raw = resolveServers(protocol, region, selectedCountry, skipHealthFilter)
        // For RU users on auto this runs after resolveServers. The RU-exit Cloak servers that
        // resolveServers put last for RUSSIA are then removed here, unless they are all that is
        // left.
        return dropRuExitsForAutoRuResidents(raw, region, selectedCountry, protocol)
    }

    /**
     * For RU-region users on AUTO selection, drops server candidates whose
     * host is a Russian exit IP. If nothing would remain, the original list
     * is kept.
     */
    private fun dropRuExitsForAutoRuResidents(
        servers: List<VpnConfig>,
        region: UserRegion,
        selectedCountry: String,
        protocol: VpnProtocol,
    ): List<VpnConfig> {
        if (region != UserRegion.RUSSIA || selectedCountry != "auto") {
            return servers
        }
        val filtered = servers.filterNot { it.serverHost in ServerConfig.RUSSIAN_EXIT_IPS }
        // Nothing was dropped, so the same list comes back and nothing is logged.
        if (filtered.size == servers.size) return servers
        val msg = "RU resident + AUTO: dropped ${servers.size - filtered.size} Russian-exit " +
            "${protocol.name} candidate(s) of ${servers.size}"
        Log.i(TAG, msg); FileLogger.i(TAG, msg)
        // If every candidate is a Russian exit, the unfiltered list is returned so the protocol
        // still has something to try.
        return filtered.ifEmpty { servers }
    }

    private suspend fun resolveServers(
        protocol: VpnProtocol,
        region: UserRegion,
        selectedCountry: String,
        skipHealthFilter: Boolean,
    ): List<VpnConfig> {
        // Refresh health data
        if (!skipHealthFilter) serverHealthClient.getHealthData()

        // ── Cloak/SSH/TT: country + region filter ──────────────────────────
        //   - API list first, filtered by selectedCountry.
        //   - For Cloak on auto → RU-region users get foreign servers first,
        //     everyone else RU-exit servers first.
        if (protocol == VpnProtocol.CLOAK_OPENVPN
            || protocol == VpnProtocol.SSH_TUNNEL
            || protocol == VpnProtocol.TRUST_TUNNEL) {

            // Try API first.
            val apiResult = apiServersFor(protocol, selectedCountry)
            if (apiResult.isNotEmpty()) {
                var ordered = if (skipHealthFilter) apiResult else filterByHealth(apiResult)
                // Only Cloak on auto reorders by exit country. The other protocols keep the order
                // from filterByHealth.
                if (protocol == VpnProtocol.CLOAK_OPENVPN && selectedCountry == "auto") {
                    val ruIps = ServerConfig.RUSSIAN_EXIT_IPS
                    val ruServers = ordered.filter { it.serverHost in ruIps }
                    val foreignServers = ordered.filter { it.serverHost !in ruIps }
                    ordered = if (region == UserRegion.RUSSIA) foreignServers + ruServers
                              else ruServers + foreignServers
                    Log.i(TAG, "CloakOpenVPN via API: auto, region=$region — ${ordered.size} servers (first=${ordered.firstOrNull()?.serverName})")
                    return ordered
                }
                Log.i(TAG, "${protocol.name} via API cache: ${ordered.size} servers (country=$selectedCountry)")
                return ordered
            }

            // API empty → fallback to hardcoded ServerConfig; these protocols
            // never fall through to the generic API path below.
            Log.d(TAG, "${protocol.name}: API cache empty — fallback to hardcoded ServerConfig")

            // ── CloakOpenVPN (hardcoded fallback) ──────────────────────────
            if (protocol == VpnProtocol.CLOAK_OPENVPN) {
                val cloakList = ServerConfig.CLOAK_OPENVPN_SERVERS
                if (selectedCountry == "auto") {
                    val ruIps = ServerConfig.RUSSIAN_EXIT_IPS
                    val ruServers = cloakList.filter { it.serverHost in ruIps }
                    val foreignServers = cloakList.filter { it.serverHost !in ruIps }
                    // On this hardcoded path only foreign servers go through the health filter and
                    // blacklist. RU-exit servers are always kept.
                    val filteredForeign = if (skipHealthFilter) foreignServers else filterByHealth(foreignServers)
                    val ordered = when (region) {
                        // The result is capped at 3 after ordering. For RUSSIA with 5 healthy
                        // foreign servers, no RU server makes the cut.
                        UserRegion.RUSSIA -> (filteredForeign + ruServers).take(3)
                        else -> (ruServers + filteredForeign).take(3)
                    }
                    Log.d(TAG, "CloakOpenVPN: auto, region=$region — ${ordered.size} servers (first=${ordered.firstOrNull()?.serverName})")
                    return ordered
                } else {
                    val targetCode    = CountryCodes.baseCode(selectedCountry)
                    val targetCityHint = CountryCodes.cityHint(selectedCountry)   // "Berlin" or ""
                    val countryPool = cloakList.filter { config ->
                        val codeMatch = CountryCodes.codeForServerName(config.serverName) == targetCode
                                || (targetCode == "ru" && config.serverHost in ServerConfig.RUSSIAN_EXIT_IPS)
                                || config.serverHost == targetCode
                        codeMatch
                    }
                    // If the user picked a specific city (e.g. "de:Berlin"),
                    // move configs whose serverName contains that city to the front.
                    val ordered = if (targetCityHint.isNotBlank()) {
                        // Sorting on a Boolean puts true (city match) first. The sort is stable,
                        // so configs keep their list order inside each group.
                        countryPool.sortedByDescending { it.serverName.contains(targetCityHint, ignoreCase = true) }
                    } else countryPool
                    if (ordered.isNotEmpty()) {
                        Log.d(TAG, "CloakOpenVPN: country=$selectedCountry → ${ordered.size} matching Cloak servers (first=${ordered.firstOrNull()?.serverName})")
                        return ordered
                    }
                    // MANUAL mode: offer all foreign Cloak servers instead.
                    if (skipHealthFilter) {
                        val ruIps = ServerConfig.RUSSIAN_EXIT_IPS
                        val allForeign = cloakList.filter { it.serverHost !in ruIps }
                        Log.d(TAG, "CloakOpenVPN: no Cloak for country=$selectedCountry, MANUAL mode → all ${allForeign.size} foreign servers")
                        return allForeign
                    }
                    Log.d(TAG, "CloakOpenVPN: no Cloak server for country=$selectedCountry — returning empty to skip protocol")
                    return emptyList()
                }
            }

            // ── TrustTunnel / SSH Tunnel (hardcoded fallback) ──────────────
            val servers = if (selectedCountry == "auto") {
                val primary = ServerConfig.primaryConfigForRegion(protocol, region)
                // Leaves the primary out of the rest so it is not listed twice.
                listOf(primary) + ServerConfig.allServers(protocol).filter { it != primary }
            } else if (selectedCountry == "ru") {
                ServerConfig.russiaServers(protocol)
            } else {
                ServerConfig.serversForCountry(selectedCountry, protocol).also {
                    if (it.isEmpty()) {
                        Log.d(TAG, "Hardcoded (${protocol.name}): no server for country=$selectedCountry — returning empty to skip")
                    }
                }
            }
            Log.d(TAG, "Hardcoded (${protocol.name}): ${servers.size} servers — skipping API")
            // An empty list is returned before filterByHealth. Filtering an empty list would give
            // an empty list anyway.
            if (servers.isEmpty()) {
                return emptyList()
            }
            return if (skipHealthFilter) servers else filterByHealth(servers)
        }

        // ── VLESS Reality / Trojan: API primary, hardcoded fallback ──────────
        if (protocol == VpnProtocol.VLESS_REALITY || protocol == VpnProtocol.TROJAN) {
            // apiServersFor() already filters by selectedCountry and drops
            // records that cannot be converted; if it has nothing for this
            // protocol+country, fall through to the hardcoded path below.
            val apiResult = apiServersFor(protocol, selectedCountry)
            if (apiResult.isNotEmpty()) {
                Log.i(TAG, "VLESS/Trojan via API cache: ${apiResult.size} servers (country=$selectedCountry)")
                val ordered = if (skipHealthFilter) apiResult else filterByHealth(apiResult)
                // RU region: pin VLESS WebSocket rows before Reality rows.
                val r = if (protocol == VpnProtocol.VLESS_REALITY && region == UserRegion.RUSSIA) {
                    // partition keeps the health order inside both the ws and the non-ws groups.
                    val (ws, others) = ordered.partition { it.transport.equals("ws", true) }
                    if (others.isNotEmpty()) Log.i(TAG, "RU region: ВАНЯ ws:2083 pinned before ${others.size} Reality row(s)")
                    ws + others
                } else ordered
                // IRAN: Anna hosts first (in ANNA_SERVERS order), other servers after.
                if (protocol == VpnProtocol.VLESS_REALITY && region == UserRegion.IRAN) {
                    val annaHosts = ServerConfig.ANNA_SERVERS.map { it.serverHost }
                    val annaSet = annaHosts.toSet()
                    val annaInList = r.filter { it.serverHost in annaSet }
                        .sortedBy { it.serverHost.let(annaHosts::indexOf) }
                    val others = r.filter { it.serverHost !in annaSet }
                    // In this branch ANNA pinning replaces the health order for those hosts;
                    // others keep it.
                    return annaInList + others
                }
                return r
            }
            // No valid API server for this protocol+country → last-resort hardcoded.
            Log.d(TAG, "VLESS/Trojan: API-кэш пуст — фолбэк на hardcoded")
            // Iran on AUTO uses the dedicated iranVlessChain().
            val isIran = (protocol == VpnProtocol.VLESS_REALITY && region == UserRegion.IRAN)
            val servers = if (selectedCountry == "auto") {
                if (isIran) {
                    ServerConfig.iranVlessChain()
                } else {
                    val primary = ServerConfig.primaryConfigForRegion(protocol, region)
                    listOf(primary) + ServerConfig.allServers(protocol).filter { it != primary }
                }
            } else if (selectedCountry == "ru") {
                ServerConfig.russiaServers(protocol)
            } else {
                val cs = ServerConfig.serversForCountry(selectedCountry, protocol)
                // Iran country chain — Anna servers matching the country's hosts
                // first, then the remaining Anna servers, then the country's servers.
                if (isIran) {
                    val annaInCountry = ServerConfig.ANNA_SERVERS.filter { anna -> cs.any { it.serverHost == anna.serverHost } }
                    // `===` compares by identity, so only the exact instances already chosen are
                    // excluded. Duplicates by value are left to distinct() below.
                    val otherAnna = ServerConfig.ANNA_SERVERS.filter { anna -> annaInCountry.none { it === anna } }
                    (annaInCountry + otherAnna + cs).distinct()
                } else cs
            }
            Log.d(TAG, "VLESS/Trojan hardcoded: ${servers.size} servers for $protocol/$selectedCountry (API has stale Reality records)")
            val ordered = if (skipHealthFilter) servers else filterByHealth(servers)
            // For Iran: when the filtered list is empty, fall back to the
            // unfiltered chain so there's at least one candidate to try.
            if (isIran) {
                // If health filtering removed every server, the unfiltered chain is used. Iran on
                // this path never gets an empty list from a non-empty chain.
                val ensured = if (ordered.isNotEmpty()) ordered else servers
                val annaHosts = ServerConfig.ANNA_SERVERS.map { it.serverHost }
                val annaSet = annaHosts.toSet()
                val annaInList = ensured.filter { it.serverHost in annaSet }
                    .sortedBy { annaHosts.indexOf(it.serverHost) }
                val others = ensured.filter { it.serverHost !in annaSet }
                Log.d(TAG, "IRAN: ANNA pinned first (${annaInList.size} of ${ensured.size})")
                return annaInList + others
            }
            return ordered
        }

        // ── For Russia servers: always use hardcoded configs ──
        if (selectedCountry == "ru" || selectedCountry.startsWith("ru:")) {
            val hardcoded = ServerConfig.serversForCountry(selectedCountry, protocol)
            if (hardcoded.isNotEmpty()) {
                Log.d(TAG, "Russia server ($selectedCountry): using hardcoded ${protocol.name} configs (API has stale Reality records for VLESS)")
                return if (skipHealthFilter) hardcoded else filterByHealth(hardcoded)
            }
            return emptyList()
        }

        // ── API: dynamic server list ─────────────────────────────────────────
        val apiServers = try {
            val all = credentialProvider.getServers()
            if (all != null && all.isNotEmpty()) {
                val apiProtocol = protocolToApiName(protocol)
                val filtered = all
                    .filter { it.protocol == apiProtocol }
                    .mapNotNull { convertToVpnConfig(it, protocol) }
                // If API records exist but none convert, this falls back to hardcoded like an
                // empty cache does.
                if (filtered.isNotEmpty()) {
                    Log.i(TAG, "API cache: ${filtered.size} servers for $protocol")
                    filtered
                } else null
            } else null
        } catch (e: Exception) {
            // An exception from the API cache is treated like an empty cache, not passed on.
            Log.w(TAG, "API fetch failed, using hardcoded: ${e.message}")
            null
        }

        val rawServers = if (apiServers != null) {
            sortByRegion(apiServers, region, selectedCountry)
        } else {
            val hardcoded = if (selectedCountry == "auto") {
                val primary = ServerConfig.primaryConfigForRegion(protocol, region)
                listOf(primary) + ServerConfig.allServers(protocol).filter { it != primary }
            } else if (selectedCountry == "ru") {
                ServerConfig.russiaServers(protocol)
            } else {
                ServerConfig.serversForCountry(selectedCountry, protocol)
            }
            Log.d(TAG, "Hardcoded: ${hardcoded.size} servers for $protocol")
            hardcoded
        }

        // MANUAL mode: skip health filter entirely — user explicitly chose this country.
        if (skipHealthFilter) return rawServers

        // AUTO mode: apply health filter
        val apiProto = protocolToApiName(protocol)
        // This filter does not consult the local blacklist, unlike filterByHealth.
        val filtered = rawServers.filter { server ->
            if (serverHealthClient.isBlocked(server.serverHost)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} (blocked)")
                return@filter false
            }
            if (!serverHealthClient.isProtocolAvailable(server.serverHost, apiProto)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} for $apiProto (unavailable)")
                return@filter false
            }
            true
        }
        // Sort by health priority (higher = preferred); ties break by measured latency, hosts
        // without a measurement last.
        val prioritized = filtered.sortedWith(
            compareByDescending<VpnConfig> { serverHealthClient.getPriority(it.serverHost) }
                .thenBy { ServerLatencyCache.latencyOf(it.serverHost) ?: Long.MAX_VALUE }
        )
        // If everything is excluded, the unfiltered list is returned, so this path never turns a
        // non-empty list into an empty one.
        return if (prioritized.isNotEmpty()) prioritized else rawServers
    }

    /**
     * Drops hard-blocked, locally blacklisted and unhealthy servers and sorts the
     * rest by health priority. When nothing remains, returns an empty list if
     * health data is loaded, otherwise the input unchanged.
     */
    private fun filterByHealth(servers: List<VpnConfig>): List<VpnConfig> {
        // An empty input decides nothing here, since filtering an empty list yields an empty list
        // whatever the protocol.
        val protocol = servers.firstOrNull()?.protocol ?: VpnProtocol.VLESS_REALITY
        val apiProto = protocolToApiName(protocol)
        val filtered = servers.filter { server ->
            val blocked = BLOCKED_PROTOCOLS[server.serverHost]
            if (blocked != null && apiProto in blocked) {
                Log.d(TAG, "Hardcoded block: excluding ${server.serverHost} for $apiProto (DPI blocked)")
                return@filter false
            }
            if (isLocallyBlacklisted(server.serverHost)) {
                Log.d(TAG, "Local blacklist: excluding ${server.serverHost} (failed recently)")
                return@filter false
            }
            if (serverHealthClient.isBlocked(server.serverHost)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} (blocked)")
                return@filter false
            }
            if (!serverHealthClient.isProtocolAvailable(server.serverHost, apiProto)) {
                Log.d(TAG, "Health: excluding ${server.serverHost} for $apiProto (unavailable)")
                return@filter false
            }
            true
        }
        // Sort by health priority (higher = preferred); ties break by measured latency, hosts
        // without a measurement last.
        val prioritized = filtered.sortedWith(
            compareByDescending<VpnConfig> { serverHealthClient.getPriority(it.serverHost) }
                .thenBy { ServerLatencyCache.latencyOf(it.serverHost) ?: Long.MAX_VALUE }
        )
        // If health data is loaded and all servers are filtered out, return empty
        return if (prioritized.isNotEmpty()) prioritized
               else if (serverHealthClient.hasData()) emptyList()  // health says all blocked → empty
               else servers  // no health data yet → return all
    }

    private fun convertToVpnConfig(
        cred: CredentialProvider.ServerCredential,
        protocol: VpnProtocol
    ): VpnConfig? {
        return try {
            when (protocol) {
                VpnProtocol.VLESS_REALITY -> {
                    // A record without uuid is dropped (null) rather than built with a blank id.
                    val uuid = cred.credentials["uuid"]?.toString() ?: return null
                    val transport = cred.credentials["transport"]?.toString().orEmpty()
                    val wsPath = cred.credentials["wsPath"]?.toString().orEmpty()
                    // A non-empty wsPath alone is enough to treat the record as WebSocket, even
                    // when transport is not "ws".
                    val isWs = transport.equals("ws", true) || wsPath.isNotEmpty()
                    if (isWs) {
                        // WS transport records carry no Reality publicKey, so they
                        // are built without the Reality fields.
                        VpnConfig(
                            serverHost = cred.host,
                            serverPort = cred.port,
                            protocol = VpnProtocol.VLESS_REALITY,
                            uuid = uuid,
                            serverName = cred.credentials["sni"]?.toString()?.takeIf { it.isNotBlank() } ?: cred.host,
                            wsPath = wsPath.ifEmpty { "/vless-ws" },
                            wsHost = cred.credentials["wsHost"]?.toString()?.takeIf { it.isNotBlank() }
                                ?: (cred.credentials["sni"]?.toString()?.takeIf { it.isNotBlank() } ?: cred.host),
                            transport = "ws",
                            allowInsecure = (cred.credentials["allowInsecure"] as? Boolean) ?: true,
                        )
                    } else {
                        // Reality
                        VpnConfig(
                            serverHost = cred.host,
                            serverPort = cred.port,
                            protocol = VpnProtocol.VLESS_REALITY,
                            uuid = uuid,
                            realityPublicKey = cred.credentials["publicKey"]?.toString() ?: return null,
                            realityShortId = cred.credentials["shortId"]?.toString() ?: "",
                            serverName = cred.credentials["sni"]?.toString() ?: "www.microsoft.com",
                        )
                    }
                }
                VpnProtocol.TROJAN -> VpnConfig(
                    serverHost = cred.host,
                    serverPort = cred.port,
                    protocol = VpnProtocol.TROJAN,
                    password = cred.credentials["password"]?.toString() ?: return null,
                    serverName = cred.credentials["sni"]?.toString()?.takeIf { it.isNotBlank() } ?: cred.host,
                    allowInsecure = (cred.credentials["allowInsecure"] as? Boolean) ?: true,
                )
                VpnProtocol.CLOAK_OPENVPN -> VpnConfig(
                    serverHost = cred.host,
                    serverPort = cred.port,
                    protocol = VpnProtocol.CLOAK_OPENVPN,
                    cloakUid = cred.credentials["cloak_uid"]?.toString()?.takeIf { it.isNotBlank() }
                        ?: cred.credentials["cloakUid"]?.toString()?.takeIf { it.isNotBlank() }
                        ?: return null,
                    cloakPublicKey = cred.credentials["cloak_public_key"]?.toString()?.takeIf { it.isNotBlank() }
                        ?: cred.credentials["cloakPublicKey"]?.toString()?.takeIf { it.isNotBlank() }
                        ?: return null,
                )
                VpnProtocol.SSH_TUNNEL -> VpnConfig(
                    serverHost = cred.host,
                    serverPort = cred.port,
                    protocol = VpnProtocol.SSH_TUNNEL,
                    sshUsername = cred.credentials["username"]?.toString()?.takeIf { it.isNotBlank() } ?: "vpntunnel",
                )
                VpnProtocol.TRUST_TUNNEL -> {
                    // Rows without a password are skipped.
                    val ttPassword = cred.credentials["ttPassword"]?.toString()?.takeIf { it.isNotBlank() }
                        ?: return null
                    VpnConfig(
                        serverHost = cred.host,
                        serverPort = cred.port,
                        protocol = VpnProtocol.TRUST_TUNNEL,
                        ttUsername = cred.credentials["ttUsername"]?.toString()?.takeIf { it.isNotBlank() } ?: "ttclient",
                        ttPassword = ttPassword,
                        ttHostname = cred.credentials["ttHostname"]?.toString()?.takeIf { it.isNotBlank() } ?: "vpn.ttgateway.example",
                        ttSkipVerify = (cred.credentials["ttSkipVerify"] as? Boolean) ?: true,
                        ttUpstreamProtocol = cred.credentials["ttUpstreamProtocol"]?.toString()?.takeIf { it.isNotBlank() } ?: "http2",
                        ttAntiDpi = (cred.credentials["ttAntiDpi"] as? Boolean) ?: true,
                    )
                }
                // AUTO is not a concrete protocol and never yields a config.
                VpnProtocol.AUTO -> null
            }
        } catch (e: Exception) {
            // Any exception during conversion drops just this record. The rest of the list still
            // converts.
            Log.w(TAG, "Failed to convert ${cred.host}:${cred.port} (${cred.protocol}): ${e.message}")
            null
        }
    }

    /**
     * Country-aware API list: API credentials for [protocol], filtered by
     * [selectedCountry] (and optional city hint) unless it is AUTO.
     */
    private suspend fun apiServersFor(protocol: VpnProtocol, selectedCountry: String): List<VpnConfig> {
        return try {
            // A null cache, no records for the protocol, or an exception all give an empty list.
            // Callers treat that as "use hardcoded".
            val all = credentialProvider.getServers() ?: return emptyList()
            val apiProto = protocolToApiName(protocol)
            var matching = all.filter { it.protocol == apiProto }
            if (matching.isEmpty()) return emptyList()
            val baseCode = CountryCodes.baseCode(selectedCountry)
            val cityHint = CountryCodes.cityHint(selectedCountry)   // "Berlin" or ""
            // "auto" or a blank code means no country filtering at all.
            if (baseCode != "auto" && baseCode.isNotEmpty()) {
                matching = matching.filter { cred -> matchesCountry(cred, baseCode, cityHint) }
            }
            matching.mapNotNull { convertToVpnConfig(it, protocol) }
        } catch (e: Exception) {
            Log.w(TAG, "apiServersFor($protocol, $selectedCountry): ${e.message}")
            emptyList()
        }
    }

    /**
     * Decide if an API-returned server belongs to [baseCode].
     * The country is resolved by:
     *   1. the credential's country label (name → ISO code)
     *   2. the credential's city (city map → ISO code)
     *   3. otherwise, Russian exit IPs count as "ru"
     * An optional [cityHint] must then be contained in the credential's city.
     */
    private fun matchesCountry(
        cred: CredentialProvider.ServerCredential,
        baseCode: String,
        cityHint: String,
    ): Boolean {
        // The country label is tried first, then the city through the server-name map. If neither
        // resolves, only the Russian-exit rule below can match.
        val credCode: String? = CountryCodes.codeForName(cred.country)
            ?: CountryCodes.codeForServerName(cred.city)

        val countryOk = when {
            // Resolved country known → exact match.
            credCode != null -> credCode == baseCode
            // Unresolvable label → a known Russian-exit host counts as "ru".
            else -> baseCode == "ru" && cred.host in ServerConfig.RUSSIAN_EXIT_IPS
        }
        if (!countryOk) return false

        // City hint (optional) — user picked a specific city for multi-city countries.
        if (cityHint.isNotEmpty()) {
            // The city hint is a case-insensitive substring test. For example, hint "Berlin"
            // matches a city of "berlin-2".
            if (!cred.city.contains(cityHint, ignoreCase = true)) return false
        }
        return true
    }

    /**
     * When user selects "Auto":
     * - RU resident: foreign servers only (all servers if there are none).
     * - Central Asia / other: Russian exits first, then foreign servers.
     * - China / Iran: foreign servers only (all servers if there are none).
     *
     * When user selects a specific country: return only servers for that country.
     *
     * The result is ordered by a per-region list of city hints.
     */
    private fun sortByRegion(
        servers: List<VpnConfig>,
        region: UserRegion,
        selectedCountry: String
    ): List<VpnConfig> {
        // ── User explicitly chose a country → filter by country ───────────
        if (selectedCountry != "auto") {
            val proto = servers.firstOrNull()?.protocol ?: VpnProtocol.VLESS_REALITY
            val hardcoded = ServerConfig.serversForCountry(selectedCountry, proto)
            val countryHosts = hardcoded.map { it.serverHost }.toSet()
            // API servers are matched to the country by host, using the hardcoded list for that
            // country as the reference.
            val filtered = servers.filter { it.serverHost in countryHosts }
            // If API list has no servers for selected country, fall back to the
            // hardcoded list for that country instead of returning all.
            if (filtered.isNotEmpty()) return filtered
            if (hardcoded.isNotEmpty()) {
                Log.i(TAG, "sortByRegion: API has no servers for $selectedCountry, using ${hardcoded.size} hardcoded")
                // These hardcoded configs replace the API list entirely for this country.
                return hardcoded
            }
            // Truly no servers — log and return all AS LAST RESORT (safety)
            Log.w(TAG, "sortByRegion: no servers found for $selectedCountry, returning all ${servers.size}")
            return servers
        }

        // AUTO mode: detect Russian exit IPs
        val ruHosts = servers.filter { server ->
            server.serverHost in ServerConfig.RUSSIAN_EXIT_IPS ||
            server.serverName.contains("Petersburg", ignoreCase = true) ||
            server.serverName.contains("Kazan", ignoreCase = true) ||
            server.serverName.contains("Moscow", ignoreCase = true)
        }
        val foreignServers = servers.filter { it !in ruHosts }

        // Order by region preference
        val priorityOrdered = when (region) {
            UserRegion.RUSSIA -> {
                // For RUSSIA, China and Iran, RU exits are dropped unless nothing else is left.
                if (foreignServers.isNotEmpty()) foreignServers else servers
            }
            UserRegion.CENTRAL_ASIA -> ruHosts + foreignServers
            UserRegion.OTHER -> {
                // Prefer RU exit first
                ruHosts + foreignServers
            }
            UserRegion.CHINA, UserRegion.IRAN -> {
                if (foreignServers.isNotEmpty()) foreignServers else servers
            }
        }

        // Now apply city hints for ordering
        val cityHints = when (region) {
            UserRegion.RUSSIA -> listOf(
                "Prague", "Amsterdam", "Belgrade", "Helsinki", "Frankfurt"
            )
            UserRegion.CENTRAL_ASIA -> listOf(
                "Petersburg", "Kazan", "Prague", "Helsinki", "Frankfurt"
            )
            UserRegion.OTHER -> listOf(
                "Petersburg", "Kazan", "Prague", "Amsterdam", "Helsinki"
            )
            UserRegion.CHINA -> listOf(
                "Hong Kong", "Singapore", "Tokyo"
            )
            UserRegion.IRAN -> listOf(
                "Frankfurt", "Amsterdam", "Helsinki"
            )
        }
        return priorityOrdered.sortedBy { server ->
            val idx = cityHints.indexOf(server.serverName)
            if (idx == -1) Int.MAX_VALUE else idx
        }
    }

    private fun protocolToApiName(protocol: VpnProtocol): String = when (protocol) {
        VpnProtocol.VLESS_REALITY  -> "vless"
        VpnProtocol.TROJAN         -> "trojan"
        VpnProtocol.CLOAK_OPENVPN  -> "cloak"
        VpnProtocol.SSH_TUNNEL     -> "ssh_tunnel"
        // TrustTunnel servers are stored in the backend under protocol "trusttunnel".
        VpnProtocol.TRUST_TUNNEL   -> "trusttunnel"
        // AUTO is mapped to the TrustTunnel name, so any lookup with AUTO reads TrustTunnel
        // records.
        VpnProtocol.AUTO           -> "trusttunnel"
    }

    /**
     * Resolve credentials for a specific server IP.
     * Priority order:
     *   1. API cache matching both host AND protocol.
     *   2. Hardcoded ServerConfig matching host exactly.
     * Returns empty list when neither source has the IP.
     */
    suspend fun getServersForIp(protocol: VpnProtocol, serverIp: String): List<VpnConfig> {
        // 1. API cache
        val apiMatches = try {
            val all = credentialProvider.getServers().orEmpty()
            val apiProto = protocolToApiName(protocol)
            // Both host and protocol must match. A host serving several protocols gives only the
            // requested one.
            all.filter { it.host == serverIp && it.protocol == apiProto }
                .mapNotNull { convertToVpnConfig(it, protocol) }
        } catch (e: Exception) {
            // A failure is logged only for VLESS/Trojan. For other protocols it quietly falls
            // through to hardcoded.
            if (protocol == VpnProtocol.VLESS_REALITY || protocol == VpnProtocol.TROJAN) {
                Log.w(TAG, "getServersForIp API: ${e.message}")
            }
            emptyList()
        }
        // Any API match wins, and hardcoded configs for the same IP are then not added.
        if (apiMatches.isNotEmpty()) return apiMatches

        // 2. Hardcoded fallback
        return ServerConfig.allServers(protocol).filter { it.serverHost == serverIp }
    }
}
