package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import org.json.JSONException
import org.json.JSONObject

/**
 * Маппинг сервер IP → доступные протоколы.
 * Источник: assets/protocol-availability.json
 * Обновляется данными из API (updateFromApi / updateFromApiJson).
 */
class ProtocolAvailabilityMap {

    // serverIp -> list of available protocol names
    private val serverMap: MutableMap<String, List<String>> = mutableMapOf()
    // (serverIp:protocol) pairs that failed in this app session — not persisted
    private val sessionBlacklist: MutableSet<String> = mutableSetOf()
    /**
     * Used for any server IP absent from serverMap; a "default_available" array in parsed JSON
     * replaces it wholesale.
     */
    private var defaultAvailable: List<String> = listOf("trojan", "cloak_openvpn", "ssh_tunnel", "vless_reality", "trust_tunnel")
    /**
     * Sort order for getAvailableProtocols: earlier index means tried first; names not listed sort
     * after all listed ones.
     */
    private var protocolPriority: List<String> = listOf("trojan", "cloak_openvpn", "ssh_tunnel", "vless_reality", "trust_tunnel")

    constructor(context: Context) {
        loadFromAssets(context)
    }

    /** Принимает JSON строкой */
    @Throws(JSONException::class)
    constructor(jsonStr: String) {
        // Empty map, so overrideBundled makes no difference here; JSON errors propagate to the
        // caller.
        parseJson(jsonStr, overrideBundled = false)
    }

    /**
     * Пометить (serverIp, protocol) как заблокированный в рамках текущей сессии приложения.
     * Не персистируется — сбрасывается при перезапуске.
     */
    fun markDead(serverIp: String, protocol: VpnProtocol) {
        // AUTO has no name and is never blacklisted.
        val name = protocolToName(protocol) ?: return
        // Key format "ip:name" must match the filter in getAvailableProtocols and the prefix in
        // clearSessionForHost.
        val key = "$serverIp:$name"
        sessionBlacklist.add(key)
        Log.i(TAG, "Blacklisted $key (session)")
    }

    /**
     * Очистить session-blacklist для хоста — пользователь переподключился вручную.
     */
    fun clearSessionForHost(serverIp: String) {
        val before = sessionBlacklist.size
        sessionBlacklist.removeAll { it.startsWith("$serverIp:") }
        val removed = before - sessionBlacklist.size
        if (removed > 0) Log.i(TAG, "Cleared $removed session mark(s) for $serverIp (user reconnect)")
    }

    /**
     * Any failure (missing asset, bad JSON) is logged and leaves the hardcoded defaults in place.
     */
    private fun loadFromAssets(context: Context) {
        try {
            val json = context.assets.open(ASSET_FILE).bufferedReader().use { it.readText() }
            parseJson(json, overrideBundled = false)
            Log.i(TAG, "Loaded bundled availability map: ${serverMap.size} servers")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load bundled availability map", e)
        }
    }

    @Throws(JSONException::class)
    private fun parseJson(jsonStr: String, overrideBundled: Boolean) {
        val root = JSONObject(jsonStr)

        // Load defaults
        root.optJSONArray("default_available")?.let { arr ->
            defaultAvailable = (0 until arr.length()).map { arr.getString(it) }
        }
        // Defaults and priority are replaced whenever present, even when overrideBundled is false.
        root.optJSONArray("protocol_priority")?.let { arr ->
            protocolPriority = (0 until arr.length()).map { arr.getString(it) }
        }

        // Load per-server availability (existing entries are overridden only when overrideBundled)
        root.optJSONObject("servers")?.let { servers ->
            servers.keys().forEach { ip ->
                servers.getJSONObject(ip).optJSONArray("available")?.let { arr ->
                    val protos = (0 until arr.length()).map { arr.getString(it) }
                    // First writer wins unless overriding: bundled data never overwrites an entry
                    // already present, API data always does. Servers without an "available" array
                    // are skipped.
                    if (overrideBundled || !serverMap.containsKey(ip)) {
                        serverMap[ip] = protos.toMutableList()
                    }
                }
            }
        }
    }

    /**
     * Возвращает список протоколов для данного сервера в порядке приоритета.
     * Если сервер не в карте — возвращает defaultAvailable.
     */
    fun getAvailableProtocols(serverIp: String): List<VpnProtocol> {
        // An explicit empty list for a server yields no protocols; it does not fall back to
        // defaults.
        val names = serverMap[serverIp] ?: defaultAvailable
        return names
            // Удаляем протоколы, которые уже провалились в этой сессии
            .filter { "$serverIp:$it" !in sessionBlacklist }
            .sortedBy { name ->
                val idx = protocolPriority.indexOf(name)
                // Unknown names sort last; sortedBy is stable, so among them the source order is
                // kept.
                if (idx < 0) 99 else idx
            }
            .mapNotNull { nameToProtocol(it) }
    }

    /**
     * Проверяет, доступен ли протокол для данного сервера.
     */
    fun isAvailable(serverIp: String, protocol: VpnProtocol): Boolean {
        // AUTO always reports unavailable.
        val name = protocolToName(protocol) ?: return false
        if ("$serverIp:$name" in sessionBlacklist) return false
        // Unlike getAvailableProtocols, a name that nameToProtocol would drop still counts here,
        // but only known enum names reach this check.
        val names = serverMap[serverIp] ?: defaultAvailable
        return name in names
    }

    /**
     * Обновить карту из API ответа.
     * data: Map<serverIp, List<protocolName>>
     */
    fun updateFromApi(data: Map<String, List<String>>) {
        // Only the listed servers are replaced; other entries and the session blacklist are
        // untouched.
        data.forEach { (ip, protocols) ->
            serverMap[ip] = protocols.toMutableList()
        }
        Log.i(TAG, "Updated availability map from API: ${data.size} servers overridden")
    }

    /** Updates the map from the API JSON response */
    fun updateFromApiJson(jsonStr: String) {
        try {
            // Errors are swallowed; a failure partway through can leave defaults or priority
            // already updated.
            parseJson(jsonStr, overrideBundled = true)
            Log.i(TAG, "Merged API availability data")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse API availability data", e)
        }
    }

    /**
     * Unrecognized names map to null and are dropped from results.
     */
    private fun nameToProtocol(name: String): VpnProtocol? = when (name) {
        "vless_reality" -> VpnProtocol.VLESS_REALITY
        "trojan" -> VpnProtocol.TROJAN
        "cloak_openvpn" -> VpnProtocol.CLOAK_OPENVPN
        "ssh_tunnel" -> VpnProtocol.SSH_TUNNEL
        "trust_tunnel" -> VpnProtocol.TRUST_TUNNEL
        else -> null
    }

    private fun protocolToName(protocol: VpnProtocol): String? = when (protocol) {
        VpnProtocol.VLESS_REALITY -> "vless_reality"
        VpnProtocol.TROJAN -> "trojan"
        VpnProtocol.CLOAK_OPENVPN -> "cloak_openvpn"
        VpnProtocol.SSH_TUNNEL -> "ssh_tunnel"
        VpnProtocol.TRUST_TUNNEL -> "trust_tunnel"
        VpnProtocol.AUTO -> null
    }

    companion object {
        private const val TAG = "ProtocolAvailabilityMap"
        private const val ASSET_FILE = "protocol-availability.json"
    }
}
