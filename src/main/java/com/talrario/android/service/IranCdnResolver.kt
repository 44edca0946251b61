package com.talrario.android.service

import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.util.CloudflareIPScanner
import java.net.InetAddress
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Builds the ordered list of CDN endpoints for Iran-optimized connections.
 * Falls back to hardcoded IPs when the fronting domain does not resolve.
 *
 * Order:
 *   1. VLESS-WS CDN IPv4 TLS (with DNS fallback)
 *   2. VLESS-WS CDN IPv6
 *   3. VLESS-WS CDN on a scanned clean Cloudflare IP, if one is found
 *   4. VLESS-HTTP CDN IPv6
 *   5. VLESS-HTTP CDN (with DNS fallback)
 */
@Singleton
class IranCdnResolver @Inject constructor() {

    /**
     * Returns ordered list of CDN endpoints for Iran.
     */
    suspend fun resolveIranCdnServers(): List<VpnConfig> {
        // The order of the list is the connection priority: earlier entries are meant to be tried
        // first.
        Log.i(TAG, "Iran: CDN-ONLY mode — IPv4 TLS first (confirmed working), then IPv6, then HTTP fallback")
        val configs = mutableListOf<VpnConfig>()

        // 1. VLESS-WS CDN IPv4 TLS, with DNS fallback to a hardcoded IP
        configs.add(resolveCdnWithFallback(ServerConfig.CDN_IRAN_VLESS_WS))

        // 2. IPv6 TLS
        configs.add(ServerConfig.CDN_IRAN_VLESS_IPV6)

        // 3. IPv4 clean scan — find one more TLS-reachable Cloudflare IP
        try {
            // The scan can fail or find nothing; either way only entry 3 is left out, giving four
            // endpoints instead of five.
            val cleanIp = CloudflareIPScanner.findFirstCleanIP(443)
            if (cleanIp != null) {
                Log.i(TAG, "Iran: clean IPv4 found: $cleanIp (TLS:443)")
                // This copies the WS config and swaps only the host, so the TLS settings stay the
                // same on the scanned IP.
                configs.add(
                    ServerConfig.CDN_IRAN_VLESS_WS.copy(
                        serverHost = cleanIp,
                        remarks = "CDN TLS clean ($cleanIp)",
                    )
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Clean IP scan failed: ${e.message}")
        }

        // 4. HTTP-only IPv6
        configs.add(ServerConfig.CDN_IRAN_VLESS_IPV6_HTTP)

        // 5. HTTP-only, with DNS fallback to a hardcoded IP
        configs.add(resolveCdnWithFallback(ServerConfig.CDN_IRAN_VLESS_HTTP))

        Log.i(TAG, "Iran: ${configs.size} CDN endpoints resolved")
        return configs
    }

    /**
     * Tries to resolve the fronting domain (or server host).
     * If DNS fails, picks a random hardcoded fallback IP: for fronted configs without
     * TLS fragmentation it goes into [VpnConfig.resolvedIP], otherwise it replaces
     * [VpnConfig.serverHost].
     */
    private fun resolveCdnWithFallback(config: VpnConfig): VpnConfig {
        val fallbackIPs = config.fallbackIPs
        // Without fallback IPs the config is returned unchanged, with no DNS lookup at all.
        if (fallbackIPs.isNullOrEmpty()) return config

        // The fronting domain is probed only when fragmentation is off; otherwise the server host
        // itself is resolved.
        val domain = if (config.frontingDomain != null && !config.tlsFragment) {
            config.frontingDomain
        } else {
            config.serverHost
        }

        return try {
            // Try DNS resolution — if it fails, fall down to hardcoded IP
            val resolved = InetAddress.getAllByName(domain)
            // A lookup that returns no addresses is thrown into the same fallback path as a DNS
            // error.
            if (resolved.isNotEmpty()) {
                Log.d(TAG, "DNS OK for $domain: ${resolved[0].hostAddress}")
                config // DNS works, use domain normally
            } else {
                throw Exception("No addresses returned")
            }
        } catch (e: Exception) {
            // The IP is picked at random, so repeated calls can spread load over several hardcoded
            // addresses.
            val fallbackIP = fallbackIPs.random()
            Log.w(TAG, "DNS failed for $domain (${e.message}), using fallback IP: $fallbackIP")
            // For fronted configs: keep serverHost, set resolvedIP = fallback IP.
            if (config.frontingDomain != null && !config.tlsFragment) {
                // For fronted configs the host name stays in serverHost and only the address to
                // dial changes.
                config.copy(resolvedIP = fallbackIP)
            } else {
                // Otherwise the IP goes directly in address
                config.copy(serverHost = fallbackIP)
            }
        }
    }

    companion object {
        private const val TAG = "IranCdnResolver"
    }
}
