package com.talrario.android.service

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.FileLogger
import com.talrario.android.util.RegionDetector
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Picks the ordered protocol chain for the user's region and network type.
 *
 * Hardcoded base priority (region + network type):
 * - Russia WiFi:       TROJAN → CLOAK_OPENVPN → SSH_TUNNEL → VLESS_REALITY → TRUST_TUNNEL
 * - Russia Mobile:     TROJAN → SSH_TUNNEL → CLOAK_OPENVPN → VLESS_REALITY → TRUST_TUNNEL
 * - China WiFi/Mobile: TROJAN → VLESS_REALITY → SSH_TUNNEL → CLOAK_OPENVPN → TRUST_TUNNEL
 * - Iran WiFi/Mobile:  VLESS_REALITY → TROJAN → SSH_TUNNEL → CLOAK_OPENVPN → TRUST_TUNNEL
 * - Central Asia WiFi: TROJAN → VLESS_REALITY → SSH_TUNNEL → CLOAK_OPENVPN → TRUST_TUNNEL
 * - Central Asia Mobile: TROJAN → SSH_TUNNEL → VLESS_REALITY → CLOAK_OPENVPN → TRUST_TUNNEL
 * - Other:             TROJAN → VLESS_REALITY → SSH_TUNNEL → CLOAK_OPENVPN → TRUST_TUNNEL
 *
 * A remote benchmark chain or the crowdsourced intelligence API can override the order;
 * their result is merged with the hardcoded chain.
 */
@Singleton
class SmartProtocolSelector @Inject constructor(
    private val regionDetector: RegionDetector,
    private val healthClient: ServerHealthClient,
    private val remoteChainProvider: RemoteProtocolChainProvider
) {

    companion object {
        // ---- Region × WiFi chain ----
        private val WIFI_PRIORITY = mapOf(
            UserRegion.RUSSIA to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.CHINA to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.IRAN to listOf(
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.TROJAN,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.CENTRAL_ASIA to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.OTHER to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            )
        )

        // ---- Region × Mobile chain ----
        private val MOBILE_PRIORITY = mapOf(
            UserRegion.RUSSIA to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.CHINA to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.IRAN to listOf(
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.TROJAN,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.CENTRAL_ASIA to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            ),
            UserRegion.OTHER to listOf(
                VpnProtocol.TROJAN,
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.SSH_TUNNEL,
                VpnProtocol.CLOAK_OPENVPN,
                VpnProtocol.TRUST_TUNNEL
            )
        )

        // ---- Free-tier Russia chains ----
        private val FREE_WIFI_PRIORITY_RU = listOf(
            VpnProtocol.TROJAN,
            VpnProtocol.CLOAK_OPENVPN,
            VpnProtocol.SSH_TUNNEL,
            VpnProtocol.VLESS_REALITY,
            VpnProtocol.TRUST_TUNNEL
        )

        private val FREE_MOBILE_PRIORITY_RU = listOf(
            VpnProtocol.TROJAN,
            VpnProtocol.SSH_TUNNEL,
            VpnProtocol.CLOAK_OPENVPN,
            VpnProtocol.VLESS_REALITY,
            VpnProtocol.TRUST_TUNNEL
        )

        /**
         * Returns the full priority chain for a region + network without instantiating.
         * [isPremium] = false for free-tier users — Russia then uses the free-tier chains.
         */
        fun protocolPriority(
            region: UserRegion,
            networkType: NetworkType,
            isPremium: Boolean = true
        ): List<VpnProtocol> {
            // Free-tier Russia chains
            if (!isPremium && region == UserRegion.RUSSIA) {
                // For Russia the free-tier chains currently match the premium WiFi and mobile
                // chains entry for entry, but they are kept separate so they can diverge.
                return when (networkType) {
                    NetworkType.MOBILE -> FREE_MOBILE_PRIORITY_RU
                    else -> FREE_WIFI_PRIORITY_RU
                }
            }
            // All other combinations (premium users and non-Russia free users)
            return when (networkType) {
                // Mobile falls back to the WiFi table for a region missing from MOBILE_PRIORITY.
                // Only if both tables lack the region is the three-entry default used.
                NetworkType.MOBILE ->
                    MOBILE_PRIORITY[region]
                        ?: WIFI_PRIORITY[region]
                        ?: listOf(VpnProtocol.TRUST_TUNNEL, VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN)
                else ->
                    WIFI_PRIORITY[region]
                        ?: listOf(VpnProtocol.TRUST_TUNNEL, VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN)
            }
        }
    }

    // In-memory cache for intelligence API responses (30-min TTL)
    @Volatile
    private var intelligenceCache: Pair<Long, List<VpnProtocol>>? = null
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private val intelligenceCacheTtlMs = 30 * 60 * 1000L

    /**
     * Select the best protocol considering region, network type
     * and any manual override from the user.
     * [isPremium] = false for free-tier users — uses the free-tier chain.
     */
    suspend fun selectProtocol(
        manualOverride: VpnProtocol? = null,
        networkType: NetworkType = NetworkType.WIFI,
        isPremium: Boolean = true
    ): VpnProtocol {
        // AUTO means "no override", so it goes through region-based selection like null does.
        if (manualOverride != null && manualOverride != VpnProtocol.AUTO) {
            return manualOverride
        }

        val region = regionDetector.detectRegionFast()
        // Only the hardcoded chain is consulted here, never the remote or intelligence sources, so
        // this call makes no network request of its own.
        return protocolPriority(region, networkType, isPremium).first()
    }

    /**
     * Returns the full ordered list of protocols for the current region.
     * If a remote benchmark chain is available, uses it; otherwise calls the intelligence API;
     * otherwise falls back to the hardcoded chain.
     *
     * [isPremium] = false for free-tier users — uses the free-tier chain.
     */
    suspend fun protocolList(networkType: NetworkType, isPremium: Boolean = true): List<VpnProtocol> {
        val region = regionDetector.detectRegionFast()

        val regionCode = regionToCode(region)
        if (regionCode.isBlank()) {
            Log.i("SmartProtocolSelector", "Using hardcoded chain for region=$regionCode, network=$networkType")
            FileLogger.i("SmartProtocolSelector", "protocolList: FALLBACK to hardcoded chain (region=$regionCode, net=$networkType, premium=$isPremium)")
            val result = pinAnnaFirst(protocolPriority(region, networkType, isPremium), region)
            FileLogger.i("SmartProtocolSelector", "protocolList: hardcoded → $result")
            return result
        }

        val hardcodedChain = protocolPriority(region, networkType, isPremium)

        // 1. Try the remote benchmark chain first
        try {
            // Network types other than WiFi and mobile are sent as null, which lets the provider
            // decide without a network filter.
            val networkStr = when (networkType) {
                NetworkType.WIFI -> "wifi"
                NetworkType.MOBILE -> "mobile"
                else -> null
            }
            val benchmarkChain = remoteChainProvider.getChain(regionCode, network = networkStr)
            if (benchmarkChain != null && benchmarkChain.isNotEmpty()) {
                // The remote chain keeps its own order, and any hardcoded protocol it omits is
                // appended in hardcoded order, so a short remote answer never shrinks the list of
                // fallbacks. For example, a benchmark chain of [VLESS_REALITY, TROJAN] with the
                // Russia WiFi chain gives [VLESS_REALITY, TROJAN, CLOAK_OPENVPN, SSH_TUNNEL,
                // TRUST_TUNNEL].
                val merged = (benchmarkChain + hardcodedChain.filter { it !in benchmarkChain }).distinct()
                val enforced = enforcePriority(merged, region, networkType)
                // Pinning runs after the merge, so for Iran VLESS_REALITY leads even when the
                // remote source ranked it lower.
                val pinned = pinAnnaFirst(enforced, region)
                // The second number counts only the hardcoded entries the benchmark lacks. With a
                // 2-entry benchmark that overlaps a 5-entry hardcoded chain fully, it logs 2+3.
                Log.i("SmartProtocolSelector", "Using benchmark chain: $pinned (region=$regionCode, merged=${benchmarkChain.size}+${hardcodedChain.size - benchmarkChain.count { it in hardcodedChain }})")
                FileLogger.i("SmartProtocolSelector", "protocolList: benchmark chain (region=$regionCode, net=$networkType) → $pinned (merged with hardcoded: benchmark=${benchmarkChain.size}, added=${hardcodedChain.size - benchmarkChain.count { it in hardcodedChain }})")
                return pinned
            }
        } catch (e: Exception) {
            Log.w("SmartProtocolSelector", "Benchmark chain fetch failed: ${e.message}")
            FileLogger.w("SmartProtocolSelector", "protocolList: benchmark chain fetch failed (region=$regionCode): ${e.message}")
        }

        // 2. Fallback: crowdsourced intelligence API
        try {
            val intelligenceChain = fetchIntelligenceChain(regionCode, networkType)
            if (intelligenceChain != null && intelligenceChain.isNotEmpty()) {
                // This is the same merge as the benchmark path: intelligence order first, then the
                // missing hardcoded entries. A single-entry answer from the high-confidence
                // shortcut still yields a full five-protocol chain here.
                val merged = (intelligenceChain + hardcodedChain.filter { it !in intelligenceChain }).distinct()
                val enforced = enforcePriority(merged, region, networkType)
                val pinned = pinAnnaFirst(enforced, region)
                Log.i("SmartProtocolSelector", "Using crowdsourced intelligence chain: $pinned (region=$regionCode)")
                FileLogger.i("SmartProtocolSelector", "protocolList: intelligence chain (region=$regionCode, net=$networkType) → $pinned (merged with hardcoded)")
                return pinned
            }
        } catch (e: Exception) {
            Log.w("SmartProtocolSelector", "Intelligence API failed: ${e.message}")
            FileLogger.w("SmartProtocolSelector", "protocolList: intelligence API failed (region=$regionCode): ${e.message}")
        }

        // 3. Fallback to hardcoded chain + enforce Reality priority for Iran
        Log.i("SmartProtocolSelector", "Using hardcoded chain for region=$regionCode, network=$networkType")
        FileLogger.i("SmartProtocolSelector", "protocolList: FALLBACK to hardcoded chain (region=$regionCode, net=$networkType, premium=$isPremium)")
        val result = pinAnnaFirst(hardcodedChain, region)
        FileLogger.i("SmartProtocolSelector", "protocolList: hardcoded → $result")
        return result
    }

    /**
     * For Iran, VLESS_REALITY is moved to the front of the chain when present.
     */
    private fun pinAnnaFirst(chain: List<VpnProtocol>, region: UserRegion): List<VpnProtocol> {
        if (region == UserRegion.IRAN && VpnProtocol.VLESS_REALITY in chain) {
            // The other protocols keep their relative order. Only VLESS_REALITY moves.
            return listOf(VpnProtocol.VLESS_REALITY) + chain.filter { it != VpnProtocol.VLESS_REALITY }
        }
        return chain
    }

    /**
     * Fetches the crowdsourced protocol chain from the protocol-intelligence API.
     * Returns null if the API fails or returns no usable entries.
     * Includes the mobile operator name and network type in the query.
     * Caches result for 30 minutes to avoid hammering the API.
     *
     * Ordering of the result:
     *   1. entries with success_rate>0 whose confidence is not "default"
     *   2. confidence=default entries, and entries with no usable rate
     *   3. other entries with success_rate=0
     * If the first entry has confidence=high and success_rate>0, only that entry is returned.
     */
    private suspend fun fetchIntelligenceChain(
        regionCode: String,
        networkType: NetworkType
    ): List<VpnProtocol>? {
        val cached = intelligenceCache
        // The cache is not keyed by region or network type. Within the TTL, a cached chain is
        // returned even if either has changed since it was stored.
        if (cached != null && System.currentTimeMillis() - cached.first < intelligenceCacheTtlMs) {
            return cached.second
        }

        // A 1000 ms overall cap bounds the whole request, including the connect, the read and the
        // parse. On timeout the result is null and the caller falls back.
        val result = withTimeoutOrNull(1000) {
            try {
                val operator = getOperatorName()
                val networkStr = when (networkType) {
                    NetworkType.MOBILE -> "mobile"
                    NetworkType.WIFI -> "wifi"
                    else -> ""
                }
                val baseUrl = "https://api.service.example/api/v1/protocol-intelligence"
                val params = buildString {
                    append("?region=$regionCode")
                    // The operator name is URL-encoded because carrier names can contain spaces
                    // and non-ASCII text. The region and network values come from fixed literals,
                    // so they are appended as they are.
                    if (operator.isNotBlank()) append("&operator=${URLEncoder.encode(operator, "UTF-8")}")
                    if (networkStr.isNotBlank()) append("&network=$networkStr")
                }

                val url = URL(com.talrario.android.data.api.BackendOverride.url(baseUrl + params))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 1000
                conn.readTimeout = 1000
                conn.requestMethod = "GET"

                // Any non-200 status is treated the same as a failure. The connection is closed
                // before the null result goes back to the caller.
                if (conn.responseCode != 200) {
                    conn.disconnect()
                    return@withTimeoutOrNull null
                }

                val body = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                val json = JSONObject(body)
                // A missing or false "success" flag, a missing "data" object or a missing "chain"
                // array each give null rather than an empty list.
                if (!json.optBoolean("success")) return@withTimeoutOrNull null

                val data = json.optJSONObject("data") ?: return@withTimeoutOrNull null
                val chainArray = data.optJSONArray("chain") ?: return@withTimeoutOrNull null

                val successEntries = mutableListOf<VpnProtocol>()
                val highNoSuccess = mutableListOf<VpnProtocol>()
                val defaultEntries = mutableListOf<VpnProtocol>()
                for (i in 0 until chainArray.length()) {
                    val item = chainArray.getJSONObject(i)
                    val protoStr = item.optString("protocol")
                    val confidence = item.optString("confidence")
                    val successRate = item.optDouble("success_rate", -1.0)
                    val proto = stringToProtocol(protoStr)
                    if (proto != null) {
                        val isDefault = confidence == "default"
                        // A "default" confidence never counts as having a rate. A missing or
                        // non-numeric success_rate reads as -1.0 and also fails this test.
                        val hasSuccessRate = !isDefault && successRate >= 0.0
                        val hasSuccessData = successRate > 0.0
                        // Order matters: default entries are caught first, so a default entry with
                        // a positive rate still lands in the middle group and not the first.
                        when {
                            isDefault -> defaultEntries.add(proto)
                            hasSuccessData -> successEntries.add(proto)
                            hasSuccessRate -> highNoSuccess.add(proto)
                            else -> defaultEntries.add(proto)
                        }
                    }
                }
                // Priority: success_rate>0 first, then defaults, then zero-rate entries
                val result = (successEntries + defaultEntries + highNoSuccess).distinct()
                // An array whose protocol names are all unrecognised yields null here, which sends
                // the caller on to the hardcoded chain.
                if (result.isEmpty()) return@withTimeoutOrNull null

                // If the first entry has high confidence with success_rate>0,
                // use only that entry
                val firstConfidence = chainArray.optJSONObject(0)?.optString("confidence") ?: ""
                val firstSuccessRate = chainArray.optJSONObject(0)?.optDouble("success_rate", -1.0) ?: -1.0
                val ordered = if (firstConfidence == "high" && firstSuccessRate > 0) {
                    // Only this one protocol is cached and returned. The caller's merge fills the
                    // rest back in from the hardcoded chain.
                    listOf(result.first())
                } else {
                    result
                }

                // Only a successful parse is cached. Null results are not stored, so a failed call
                // is retried on the next request rather than after 30 minutes.
                intelligenceCache = Pair(System.currentTimeMillis(), ordered)
                ordered
            } catch (e: Exception) {
                null
            }
        }

        return result
    }

    private fun getOperatorName(): String {
        // Any failure while obtaining the TelephonyManager, such as a missing field or a
        // non-Context value, ends in an empty operator name. In that case the operator parameter
        // is left out of the query.
        val tm = try {
            // Reads RegionDetector's private "context" field via reflection
            val ctxField = regionDetector.javaClass.getDeclaredField("context")
            ctxField.isAccessible = true
            val context = ctxField.get(regionDetector) as? Context
            context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        } catch (_: Exception) {
            null
        }
        return tm?.networkOperatorName.orEmpty()
    }

    private fun stringToProtocol(str: String): VpnProtocol? {
        // Matching is exact and case-sensitive. Both "trust_tunnel" and "trusttunnel" map to
        // TRUST_TUNNEL. Unknown names return null and are skipped by the parser.
        return when (str) {
            "trust_tunnel", "trusttunnel" -> VpnProtocol.TRUST_TUNNEL
            "vless" -> VpnProtocol.VLESS_REALITY
            "trojan" -> VpnProtocol.TROJAN
            "cloak_openvpn" -> VpnProtocol.CLOAK_OPENVPN
            "ssh_tunnel" -> VpnProtocol.SSH_TUNNEL
            else -> null
        }
    }

    private fun regionToCode(region: UserRegion): String {
        return when (region) {
            UserRegion.RUSSIA -> "RU"
            UserRegion.CHINA -> "CN"
            UserRegion.IRAN -> "IR"
            // All of Central Asia is sent to remote services under a single country code.
            UserRegion.CENTRAL_ASIA -> "UZ"
            UserRegion.OTHER -> "OTHER"
        }
    }

    /**
     * Returns the next protocol to try given the current one, or null if exhausted.
     * [isPremium] = false for free-tier — uses the free-tier chain.
     */
    fun getNextProtocol(
        current: VpnProtocol,
        region: UserRegion,
        networkType: NetworkType,
        isPremium: Boolean = true
    ): VpnProtocol? {
        val chain = protocolPriority(region, networkType, isPremium)
        val idx = chain.indexOf(current)
        // The value is null when current is the last entry or is not in the chain at all,
        // including AUTO. The chain is rebuilt from the hardcoded tables, so remote reordering
        // does not affect this.
        return if (idx in 0 until chain.size - 1) {
            chain[idx + 1]
        } else {
            null
        }
    }

    /**
     * Detects the user's current region via fast (synchronous) detection.
     */
    suspend fun detectRegion(): UserRegion = regionDetector.detectRegionFast()

    /**
     * Clears region cache.
     */
    fun clearCache() = regionDetector.clearCache()

    /**
     * Starts background region refinement.
     */
    suspend fun refineRegionInBackground() = regionDetector.refineRegionInBackground()

    /**
     * Get the server VPN config for a given protocol in the current region.
     */
    suspend fun configForProtocol(protocol: VpnProtocol): VpnConfig? {
        // This uses the full detectRegion rather than the fast variant that protocolList uses, so
        // the config region can differ from the region that ordered the chain.
        val region = regionDetector.detectRegion()
        return ServerConfig.primaryConfigForRegion(protocol, region)
    }

    /**
     * Get protocol list ordered by server health:
     * protocols reported available come first, the rest follow.
     */
    suspend fun protocolListForServer(
        serverIp: String,
        networkType: NetworkType
    ): List<VpnProtocol> {
        val region = regionDetector.detectRegionFast()
        val chain = protocolPriority(region, networkType)
        // Available protocols first, unavailable ones after
        val tested = chain.filter { healthClient.isProtocolAvailable(serverIp, protocolToHealthKey(it)) }
        val untested = chain.filter { !healthClient.isProtocolAvailable(serverIp, protocolToHealthKey(it)) }
        // When no protocol is reported available, the plain hardcoded chain is returned.
        return if (tested.isNotEmpty()) tested + untested else chain
    }

    /**
     * Check if a server should be skipped entirely.
     */
    fun shouldSkipServer(serverIp: String): Boolean = healthClient.isBlocked(serverIp)

    /**
     * Get the priority tier for a specific server.
     */
    fun getServerPriority(serverIp: String): Int = healthClient.getPriority(serverIp)

    private fun protocolToHealthKey(proto: VpnProtocol): String = when (proto) {
        VpnProtocol.TRUST_TUNNEL -> "trusttunnel"
        VpnProtocol.VLESS_REALITY -> "vless"
        VpnProtocol.TROJAN -> "trojan"
        VpnProtocol.CLOAK_OPENVPN -> "cloak"
        VpnProtocol.SSH_TUNNEL -> "ssh_tunnel"
        // AUTO shares the trusttunnel health key so that the when expression stays exhaustive.
        VpnProtocol.AUTO -> "trusttunnel"
    }

    /**
     * Hook for correcting the order of a merged chain; currently returns it unchanged.
     */
    private fun enforcePriority(
        chain: List<VpnProtocol>,
        region: UserRegion,
        networkType: NetworkType
    ): List<VpnProtocol> {
        return chain
    }
}
