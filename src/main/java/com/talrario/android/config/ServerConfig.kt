package com.talrario.android.config

import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol

/**
 * The hard-coded server tables: the static fallback when the API server list is unavailable.
 * Their hosts and IPs are blanked in this copy of the code, so the tables are empty and the
 * single configs carry a blank host.
 */
object ServerConfig {
    /** IPs of the servers whose exit is in Russia. */
    val RUSSIAN_EXIT_IPS: Set<String> = emptySet()

    val CLOAK_OPENVPN_SERVERS: List<VpnConfig> = emptyList()

    /** Iran's preferred VLESS servers, in order. */
    val ANNA_SERVERS: List<VpnConfig> = emptyList()

    /** Servers by lower-case country code. */
    private val SERVERS_BY_COUNTRY: Map<String, List<VpnConfig>> = emptyMap()

    val CDN_IRAN_VLESS_WS = VpnConfig(serverHost = "", protocol = VpnProtocol.VLESS_REALITY)
    val CDN_IRAN_VLESS_IPV6 = VpnConfig(serverHost = "", protocol = VpnProtocol.VLESS_REALITY)
    val CDN_IRAN_VLESS_IPV6_HTTP = VpnConfig(serverHost = "", protocol = VpnProtocol.VLESS_REALITY)
    val CDN_IRAN_VLESS_HTTP = VpnConfig(serverHost = "", protocol = VpnProtocol.VLESS_REALITY)

    fun allServers(protocol: VpnProtocol): List<VpnConfig> =
        SERVERS_BY_COUNTRY.values.flatten().filter { it.protocol == protocol }

    fun serversForCountry(countryCode: String, protocol: VpnProtocol): List<VpnConfig> =
        SERVERS_BY_COUNTRY[countryCode.lowercase()].orEmpty().filter { it.protocol == protocol }

    fun russiaServers(protocol: VpnProtocol): List<VpnConfig> = serversForCountry("ru", protocol)

    fun allServerIpsForCountry(countryCode: String): Set<String> =
        SERVERS_BY_COUNTRY[countryCode.lowercase()].orEmpty().map { it.serverHost }.toSet()

    fun iranVlessChain(): List<VpnConfig> = ANNA_SERVERS

    /** First server for the region (Russia's own for RUSSIA), else the first of the protocol. */
    fun primaryConfigForRegion(protocol: VpnProtocol, region: UserRegion): VpnConfig =
        (if (region == UserRegion.RUSSIA) russiaServers(protocol).firstOrNull() else null)
            ?: allServers(protocol).firstOrNull()
            ?: VpnConfig(serverHost = "", protocol = protocol)
}
