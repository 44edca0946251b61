/*
 * Builds and tracks the VPN service's TUN interface. create() gets a fresh VpnService.Builder from
 * the service, decides between full and split tunnel from the user flag, the forced flag and a
 * region resolved from network, SIM and locale country codes, then applies app exclusions, routes
 * and server exclusions. It binds the builder to the active network and calls establish(), turning
 * the outcome into a TunResult for the caller. currentTun and boundNetworkId are shared state:
 * create() sets them, updateUnderlyingNetwork() compares against and updates the handle, and
 * close() resets both so a later create() or rebind starts clean.
 */
package com.talrario.android.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.FileLogger
import com.talrario.android.util.RegionSignals
import com.talrario.android.util.RoutingLists
import java.net.InetAddress

class TunManager(private val service: VpnService) {

    companion object {
        private const val TAG = "TunManager"
        /**
         * Writes to both Logcat and FileLogger; lines logged with Log.i or Log.w directly reach
         * Logcat only.
         */
        private fun logI(msg: String) { Log.i(TAG, msg); FileLogger.i(TAG, msg) }
        private fun logW(msg: String) { Log.w(TAG, msg); FileLogger.w(TAG, msg) }
        private fun logE(msg: String) { Log.e(TAG, msg); FileLogger.e(TAG, msg) }
    }

    /**
     * Set only after a successful establish() and cleared by close(); a failed create() leaves the
     * previous value in place.
     */
    var currentTun: ParcelFileDescriptor? = null
        private set
    /**
     * -1 means no network is bound. It is set by bindToActiveNetwork() before establish(), so it
     * can hold a handle even when create() then fails.
     */
    var boundNetworkId: Long = -1
        private set

    /**
     * [VpnService] must implement [BuilderFactory] — returns [newBuilder].
     */
    fun interface BuilderFactory {
        /**
         * Called once per create(), so each attempt configures a new builder.
         */
        fun newBuilder(): VpnService.Builder
    }

    /**
     * Создать TUN через VpnService.Builder.
     *
     * Если allTrafficEnabled=false — split tunnel: RU-диапазоны исключаются из TUN (API 33+).
     * При allTrafficEnabled=true — весь трафик через VPN.
     *
     * @param forceAllTraffic true — весь трафик идёт через VPN
     *
     * Returns [TunResult] — caller decides retry/backoff.
     */
    fun create(
        serverIp: String,
        exitServerIp: String = "",
        forceAllTraffic: Boolean = false,
        allTrafficEnabled: Boolean = false,
        currentProtocol: com.talrario.android.domain.model.VpnProtocol = com.talrario.android.domain.model.VpnProtocol.AUTO,
        mtu: Int = 1400,
        blocking: Boolean = true,
        excludeServerRoute: Boolean = true
    ): TunResult {
        // Every exception here, including the missing-BuilderFactory IllegalStateException and
        // route errors, ends as TransientFailure through the catch below.
        return try {
            logI("create: serverIp=$serverIp exitServerIp=$exitServerIp allTraffic=$allTrafficEnabled mtu=$mtu")
            val tm = service.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // All three codes are uppercased for comparison; the first two are null when no
            // TelephonyManager is available.
            val networkCountry = tm?.networkCountryIso?.uppercase()
            val simCountry = tm?.simCountryIso?.uppercase()
            val localeCountry = java.util.Locale.getDefault().country.uppercase()
            val b = service as? BuilderFactory
            // Iran: force full-tunnel regardless of allTrafficEnabled
            val isIran = RegionSignals.resolve(
                null,
                networkCountry,
                simCountry,
                localeCountry
            ) == UserRegion.IRAN
            // Example: allTrafficEnabled=false, forceAllTraffic=false and a region resolved to
            // IRAN give routeAllTraffic=true, so the full-tunnel branch runs.
            val routeAllTraffic = allTrafficEnabled || forceAllTraffic || isIran
            if (isIran && !allTrafficEnabled) Log.i(TAG, "🇮🇷 Iran: forcing allTraffic=true")
            if (forceAllTraffic && !allTrafficEnabled) Log.i(TAG, "🔌 forceAllTraffic=true")

            if (b == null) {
                throw IllegalStateException("VpnService must implement TunManager.BuilderFactory")
            }

            val builder = b.newBuilder()
                .setSession("TalraRio")
                .addAddress("172.19.0.1", 30)
                .addAddress("fd00::1", 128)     // IPv6 TUN address
                .addDnsServer("8.8.8.8")        // primary public DNS
                .addDnsServer("1.1.1.1")        // secondary public DNS
                .addRoute("198.18.0.0", 15)
                .addDisallowedApplication(service.packageName)  // exclude this app from VPN routing
                .setMtu(mtu)

            // ── Split-tunnel / full-tunnel ────────────────────────────────────────────
            applyAppExclusions(
                builder     = builder,
                isIran      = isIran,
                userAllTraffic  = allTrafficEnabled,
                currentProtocol = currentProtocol,
                serverIp    = serverIp,
                exitServerIp = exitServerIp
            )

            // applyAppExclusions above received allTrafficEnabled, not routeAllTraffic, so
            // forceAllTraffic=true alone still gets app exclusions while routing everything.
            if (routeAllTraffic) {
                // ── FULL TUNNEL: весь трафик через VPN ─────────────────────────────
                builder.addRoute("0.0.0.0", 0)
                // Unlike the split branch, this IPv6 route is not guarded, so a failure here
                // aborts create() as TransientFailure.
                builder.addRoute("::", 0)
                if (excludeServerRoute) applyServerExclusions(builder, serverIp, exitServerIp)
                logI("TUN: allTraffic=true, route 0.0.0.0/0 + ::/0 (excludeServerRoute=$excludeServerRoute)")
            } else {
                // ── SPLIT TUNNEL ─────────────────────────────────────────────────────
                // Default routes go through the VPN; RU ranges are excluded on API 33+.

                // 1. Весь трафик через VPN
                builder.addRoute("0.0.0.0", 0)
                try { builder.addRoute("::", 0) }
                catch (e: Exception) {
                    logW("IPv6 default route failed (${e.message}) — IPv6 will be non-functional but will not leak")
                    // Fallback when ::/0 is rejected; its own failure is ignored.
                    try { builder.addRoute("::1", 128) } catch (_: Exception) {}
                }

                // TIRAMISU is API 33, the first level with Builder.excludeRoute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // 2. Исключения RU IP через excludeRoute(IpPrefix) из DnsPolicy.TUNNEL_EXCLUDE_RANGES.
                    for ((ip, prefix) in DnsPolicy.TUNNEL_EXCLUDE_RANGES) {
                        // Each range is tried on its own; a bad entry is logged and skipped
                        // without aborting the rest.
                        try {
                            builder.excludeRoute(
                                android.net.IpPrefix(InetAddress.getByName(ip), prefix)
                            )
                        } catch (e: Exception) {
                            Log.w(TAG, "excludeRoute $ip/$prefix failed: ${e.message}")
                        }
                    }
                    // 3. Own service hosts are explicitly routed through the VPN.
                    try {
                        // Host routes are more specific than any excluded prefix, so these
                        // addresses still go through the VPN; if the first throws, the second is
                        // not added.
                        builder.addRoute(InetAddress.getByName("203.0.113.1"), 32)
                        builder.addRoute(InetAddress.getByName("203.0.113.2"), 32)
                    } catch (e: Exception) {
                        Log.w(TAG, "talrario route override failed: ${e.message}")
                    }
                    forceGamingRoutes(builder)

                    // Reports the number of configured ranges, not how many excludeRoute calls
                    // succeeded.
                    Log.i(TAG, "Split-tunnel: ${DnsPolicy.TUNNEL_EXCLUDE_RANGES.size} RU IP exclusions applied")
                } else {
                    Log.w(TAG, "API < 33: no excludeRoute, using 0.0.0.0/0 only")
                }
                // Runs after the override and gaming routes, excluding the server /32 addresses
                // from the tunnel.
                if (excludeServerRoute) applyServerExclusions(builder, serverIp, exitServerIp)
                logI("TUN: split-tunnel mode")
            }

            // Must come before establish() so the underlying network is part of the configuration.
            bindToActiveNetwork(builder)

            builder.setBlocking(blocking)

            // establish() returns null when VPN permission is missing or another VPN is active.
            val tun = builder.establish()
            // Each string diagnoseEstablishFailure() can return contains "Private DNS", "another
            // VPN" or "permission revoked", so a null establish() ends as FatalFailure; rewording
            // those messages changes this classification.
            if (tun == null) {
                val reason = diagnoseEstablishFailure()
                logE("establish() returned null — $reason")
                return if (
                    reason.contains("Private DNS", ignoreCase = true) ||
                    reason.contains("another VPN", ignoreCase = true) ||
                    reason.contains("permission revoked", ignoreCase = true)
                ) TunResult.FatalFailure(reason) else TunResult.TransientFailure(reason)
            }

            logI("establish() OK fd=${tun.fd}")
            currentTun = tun
            TunResult.Success(tun)
        } catch (e: Exception) {
            logE("TUN creation failed: ${e.message}")
            // Falls back to a fixed text when the exception carries no message.
            TunResult.TransientFailure(e.message ?: "unknown exception")
        }
    }

    // Builds a user-facing reason for establish() returning null, checking Private DNS
    // via LinkProperties of the active network.
    private fun diagnoseEstablishFailure(): String {
        // Any exception while reading connectivity state yields the generic text in the outer
        // catch.
        return try {
            val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val lp = cm?.getLinkProperties(cm.activeNetwork)
            val privateDnsServer = lp?.privateDnsServerName
            // Falls back to false if the check fails
            val privateDnsActive = try { lp?.isPrivateDnsActive } catch (_: Exception) { false }
            when {
                // A named server (strict mode) is checked before the isPrivateDnsActive flag, so
                // it takes precedence in the message.
                privateDnsServer != null ->
                    "Android Private DNS is ON ($privateDnsServer). " +
                        "Disable it: Settings → Network → Private DNS → Off, then reconnect."
                privateDnsActive == true ->
                    "Android Private DNS is ON (Automatic). " +
                        "Disable it: Settings → Network → Private DNS → Off, then reconnect."
                else -> "VPN permission revoked or another VPN is active. Re-grant VPN consent / disconnect other VPN."
            }
        } catch (_: Exception) {
            "VPN permission revoked or TUN unavailable."
        }
    }

    /**
     * Обновить underlying network после WiFi↔mobile switch БЕЗ пересоздания TUN.
     *
     * Повторный bind к уже привязанной сети пропускается.
     */
    fun updateUnderlyingNetwork(network: Network) {
        // Guard: if this is the same network already bound — skip.
        val newId = network.networkHandle
        // Comparing handles lets repeated callbacks for the same network skip
        // setUnderlyingNetworks; after close() the -1 makes the next call always bind.
        if (newId == boundNetworkId) {
            return
        }
        try {
            // On failure boundNetworkId is left unchanged, so a later call with the same network
            // tries again.
            service.setUnderlyingNetworks(arrayOf(network))
            boundNetworkId = newId
            Log.i(TAG, "updateUnderlyingNetwork: bound to handle=$newId (no TUN recreation)")
        } catch (e: Exception) {
            Log.w(TAG, "updateUnderlyingNetwork failed: ${e.message}")
        }
    }

    fun close() {
        // Does nothing to a descriptor when none is held; the fields are reset either way.
        currentTun?.close()
        currentTun = null
        boundNetworkId = -1
        Log.i(TAG, "TUN closed")
    }

    /**
     * Применить исключения приложений из TUN.
     *
     * - allTrafficEnabled=false и не Iran: при зарубежном exit whitelist-приложения и
     *   пользовательские исключения идут мимо VPN; при RU exit исключается Telegram
     *   (кроме CLOAK_OPENVPN).
     * - allTrafficEnabled=true или Iran (kill switch): без исключений приложений.
     */
    private fun applyAppExclusions(
        builder: VpnService.Builder,
        isIran: Boolean,
        userAllTraffic: Boolean,
        currentProtocol: com.talrario.android.domain.model.VpnProtocol,
        serverIp: String,
        exitServerIp: String
    ) {
        // Kill switch (full tunnel): user kill switch or Iran
        // Детект: exitServerIp в списке известных RU exit endpoints
        val killSwitch = userAllTraffic || isIran
        // Example: serverIp="A", exitServerIp="" checks "A" against RUSSIAN_EXIT_IPS; a non-empty
        // exit address is checked instead.
        val actualServerIp = exitServerIp.ifEmpty { serverIp }
        val isRussianExit = ServerConfig.RUSSIAN_EXIT_IPS.contains(actualServerIp)

        // killSwitch already includes isIran, so this branch runs only when the user flag is off
        // and the region is not Iran.
        if (!killSwitch && !isIran) {
            // Foreign exit: whitelisted Russian apps bypass the VPN.
            if (!isIran && !isRussianExit) {
                var excluded = 0
                // addDisallowedApplication throws for packages that are not installed; those are
                // skipped, and excluded counts only successful calls.
                RoutingLists.getWhitelistPackages(service).forEach { pkg ->
                    try {
                        builder.addDisallowedApplication(pkg)
                        excluded++
                    } catch (_: Exception) {}
                }
                Log.i(TAG, "Excluded $excluded Russian apps (foreign exit)")

                // User-defined exclusions, while the settings' split tunnelling is on (its default)
                val prefs = service.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                // A missing "split_tunneling" key counts as true, so user exclusions apply by
                // default.
                if (prefs.getBoolean("split_tunneling", true)) {
                    val userExcluded = prefs.getStringSet("excluded_apps", emptySet()) ?: emptySet()
                    userExcluded.forEach { pkg ->
                        try { builder.addDisallowedApplication(pkg) } catch (_: Exception) {}
                    }
                }
            } else if (isRussianExit) {
                Log.i(TAG, "🇷🇺 Russia exit: Russian apps NOT excluded (expat needs RU IP for Sberbank/RZD/OKKO)")
            } else {
                Log.i(TAG, "🇮🇷 Iran: no app exclusions")
            }

            // RU exit: Telegram clients go direct, except with CLOAK_OPENVPN.
            if (isRussianExit && currentProtocol != com.talrario.android.domain.model.VpnProtocol.CLOAK_OPENVPN) {
                // With the default AUTO protocol these clients are excluded too; only
                // CLOAK_OPENVPN keeps them in the tunnel. Uninstalled packages are silently
                // skipped.
                listOf(
                    "org.telegram.messenger",
                    "org.telegram.messenger.web",
                    "org.thunderdog.challegram",
                    "nekox.messenger",
                    "org.telegram.plus",
                    "com.exteragram.messenger",
                    "it.owlgram.android"
                ).forEach { pkg ->
                    try { builder.addDisallowedApplication(pkg) } catch (_: Exception) {}
                }
                Log.i(TAG, "🇷🇺 Russia exit: Telegram excluded")
            }
        } else {
            logI("allTraffic=ON (user/Iran) → kill-switch: no app exclusions (no whitelist, no Telegram, no user exclusions)")
        }
    }

    /**
     * Исключить VPS-серверы из TUN → прямое соединение к ним (без VPN-петли).
     * Требует API 33+.
     */
    private fun applyServerExclusions(builder: VpnService.Builder, serverIp: String, exitServerIp: String) {
        // Below API 33 nothing is excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Collect unique server IPs to exclude
            val ips = mutableListOf<String>()
            if (serverIp.isNotEmpty()) ips.add(serverIp)
            // Deduplicates: serverIp="X" and exitServerIp="X" produce one entry, and empty strings
            // add none.
            if (exitServerIp.isNotEmpty() && exitServerIp != serverIp) ips.add(exitServerIp)
            ips.forEach { ip ->
                try {
                    // Each address gets a /32 prefix; a failure for one address is logged and the
                    // other is still tried.
                    val prefix = IpPrefix(InetAddress.getByName(ip), 32)
                    builder.excludeRoute(prefix)
                    Log.i(TAG, "Excluded server $ip/32")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to exclude $ip: ${e.message}")
                }
            }
        }
    }

    private fun bindToActiveNetwork(builder: VpnService.Builder) {
        // The cast throws if the service is unavailable, and create()'s catch turns that into
        // TransientFailure.
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = cm.activeNetwork
        // With no active network the builder gets no underlying network and boundNetworkId keeps
        // its previous value.
        if (activeNetwork != null) {
            builder.setUnderlyingNetworks(arrayOf(activeNetwork))
            boundNetworkId = activeNetwork.networkHandle
            logI("Bound to network handle=$boundNetworkId")
        }
    }

    /**
     * Routes that are always added through the VPN in split-tunnel mode.
     */
    private fun forceGamingRoutes(builder: VpnService.Builder) {
        // Each pair is an address and prefix length, added as routes only in split mode on API 33
        // and above.
        val gameRoutes = listOf(
            "46.4.0.0" to 14,
            "78.46.0.0" to 15,
            "88.198.0.0" to 15,
            "52.166.0.0" to 16,
            "52.169.0.0" to 16,
            "40.113.0.0" to 16,
            "104.40.0.0" to 16,
            "104.45.0.0" to 16
        )
        var added = 0
        for ((ip, prefix) in gameRoutes) {
            try {
                // One failing entry is logged and skipped, and added counts only successful
                // routes.
                builder.addRoute(InetAddress.getByName(ip), prefix)
                added++
            } catch (e: Exception) {
                Log.w(TAG, "gamingRoute $ip/$prefix failed: ${e.message}")
            }
        }
        Log.i(TAG, "Gaming route overrides: $added/${gameRoutes.size} added through VPN")
    }
}
