package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * DoubleVpnManager — multi-hop VPN via outbound chaining in Xray-core.
 *
 * Entry — Trojan, or VLESS over WebSocket + TLS
 * Exit — any VLESS/Trojan config from the exit pool
 *
 * Both legs run in a single Xray process (libxray.so), chained
 * via `proxySettings.tag` on the exit outbound.
 *
 * ┌──────────────────────────────────────────────────────────────────────┐
 * │  Architecture                                                        │
 * │                                                                      │
 * │  App traffic → SOCKS5 (127.0.0.1:10818)                              │
 * │        ↓                                                             │
 * │  Outbound "entry" (VLESS-WS-TLS or Trojan) → entry server            │
 * │        ↓ (proxySettings.tag = "entry")                               │
 * │  Outbound "proxy" (VLESS or Trojan) → exit server                    │
 * │        ↓                                                             │
 * │  Internet                                                            │
 * └──────────────────────────────────────────────────────────────────────┘
 */
@Singleton
class DoubleVpnManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "DoubleVpnManager"

        /** SOCKS5 port Xray listens on (entry leg originates here) */
        const val SOCKS5_PORT = 10818

        /** Xray config file name (in app's internal files dir) */
        const val CONFIG_FILE_NAME = "xray_doublevpn_config.json"

        /** Connection timeout for both legs combined */
        const val CONNECT_TIMEOUT_MS = 20_000L

        /** Entry protocols (the actual entry filter is in selectPair) */
        private val ENTRY_PROTOCOLS = listOf(
            VpnProtocol.VLESS_REALITY,
            VpnProtocol.TROJAN
        )

        /** Allowed exit protocols */
        private val EXIT_PROTOCOLS = listOf(
            VpnProtocol.VLESS_REALITY,
            VpnProtocol.TROJAN
        )

        /** Xray binary inside the APK */
        private fun xrayBinPath(context: Context): File =
            File(context.applicationInfo.nativeLibraryDir, "libxray.so")
    }

    // ── State machine────────────────────────────────────────────────
    enum class Status { Disconnected, Connecting, Connected, Disconnecting, Failed }

    // ── Internal state ──────────────────────────────────────────────
    private val _isActive   = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    private val _status     = MutableStateFlow(Status.Disconnected)
    val status: StateFlow<Status> = _status.asStateFlow()

    /** Last connected route, e.g. "NL (entry.example) -> GB (exit.example)" */
    private val _route = MutableStateFlow<Route?>(null)
    val route: StateFlow<Route?> = _route.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    data class Route(val entry: String, val exit: String) {
        override fun toString(): String = "$entry -> $exit"
    }

    private var xrayProcess: Process? = null
    private var logJob: Job? = null
    private var currentPair: Pair? = null

    data class Pair(val entry: VpnConfig, val exit: VpnConfig)

    /**
     * SupervisorJob stops a failing log pump from cancelling the rest of this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Public API ──────────────────────────────────────────────────

    /**
     * Pick the first matching entry + exit pair from the given lists.
     *
     * Selection rules:
     *  • Entry: TROJAN, or VLESS_REALITY with "ws" transport
     *  • Exit:  VLESS_REALITY or TROJAN
     *  • Entry.serverHost != exit.serverHost (no self-loop)
     *  • entry.serverName != exit.serverName
     */
    fun selectPair(
        entries: List<VpnConfig>,
        exits: List<VpnConfig>
    ): Pair {
        /**
         * These checks and the ones below throw IllegalStateException through error(). Callers
         * must catch it, because no Result is returned.
         */
        if (entries.isEmpty()) error("Double VPN: no DPI-safe entry servers (need VLESS WS+TLS or Trojan)")
        if (exits.isEmpty())   error("Double VPN: no exit servers")

        /**
         * Entries pass only as Trojan, or as VLESS_REALITY with transport exactly "ws". Reality
         * over plain TCP is dropped here.
         */
        val eligibleEntries = entries.filter { cfg ->
            // Reality entries are only accepted over WS transport
            (cfg.protocol == VpnProtocol.VLESS_REALITY && cfg.transport == "ws") ||
            cfg.protocol == VpnProtocol.TROJAN
        }
        val eligibleExits = exits.filter { it.protocol in EXIT_PROTOCOLS }

        if (eligibleEntries.isEmpty()) {
            error("Double VPN: no WS+TLS VLESS or Trojan servers in entry list (Reality excluded)")
        }
        if (eligibleExits.isEmpty()) {
            error("Double VPN: no VLESS/Trojan servers in exit list")
        }

        // First pair with different host AND different server name
        eligibleEntries.forEach { e ->
            eligibleExits.forEach { x ->
                if (e.serverHost != x.serverHost &&
                    e.serverName != x.serverName) {
                    return Pair(e, x)
                }
            }
        }
        /**
         * Reached only when every eligible pair shares either a host or a server name.
         */
        error("Double VPN: no entry/exit pair with distinct server hosts and countries")
    }

    /**
     * Establish the Double VPN tunnel.
     * After success, SOCKS5 listens on 127.0.0.1:SOCKS5_PORT.
     */
    suspend fun connect(pair: Pair): Result<Unit> {
        // Failed, Disconnecting and Disconnected all let a new connect through. Only an active or
        // in-progress attempt is rejected.
        if (_status.value == Status.Connected || _status.value == Status.Connecting) {
            return Result.failure(IllegalStateException("Double VPN already active"))
        }

        _status.value = Status.Connecting
        _error.value = null
        currentPair = pair

        return withContext(Dispatchers.IO) {
            try {
                val binPath = xrayBinPath(context)
                // Returns before any process exists, so there is nothing to stop.
                if (!binPath.exists()) {
                    _status.value = Status.Failed
                    return@withContext Result.failure<Unit>(
                        IllegalStateException("libxray.so not found at ${binPath.absolutePath}")
                    )
                }

                val configJson = buildChainedConfig(pair)
                val configFile = writeConfigFile(configJson)

                // TimeoutCancellationException is itself an Exception, so its catch must stay
                // before the general one or the timeout message would be lost.
                withTimeout(CONNECT_TIMEOUT_MS) {
                    startXrayProcess(binPath, configFile)
                }

                _status.value = Status.Connected
                // Built from serverName and serverHost, e.g. "NL (a.example) -> GB (b.example)"
                // through Route.toString.
                _route.value = Route(
                    entry = "${pair.entry.serverName} (${pair.entry.serverHost})",
                    exit  = "${pair.exit.serverName} (${pair.exit.serverHost})"
                )
                Log.i(TAG, "Double VPN connected: ${pair.entry.serverName} → ${pair.exit.serverName}")
                Result.success(Unit)
            } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                // Timeout may leave xray partially running — stop it before marking Failed.
                stopXrayProcess()
                _status.value = Status.Failed
                _isActive.value = false
                _route.value = null
                _error.value = "Double VPN timeout"
                Result.failure(e)
            } catch (e: Exception) {
                stopXrayProcess()
                _status.value = Status.Failed
                _isActive.value = false
                _route.value = null
                _error.value = e.message
                Log.e(TAG, "Double VPN connect failed: ${e.message}", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Stop the Double VPN tunnel. Does nothing if already Disconnected;
     * otherwise stops xray and frees the SOCKS5 port.
     */
    suspend fun disconnect() {
        // A Failed tunnel still goes through the stop and reset path. Only Disconnected returns
        // early.
        if (_status.value == Status.Disconnected) return
        _status.value = Status.Disconnecting
        withContext(Dispatchers.IO) { stopXrayProcess() }
        _status.value = Status.Disconnected
        _isActive.value = false
        _route.value = null
        currentPair = null
        Log.i(TAG, "Double VPN disconnected")
    }

    /**
     * Stop xray and reset state to Disconnected regardless of the current status,
     * without the Disconnecting transition.
     */
    fun forceDisconnected() {
        stopXrayProcess()
        _status.value = Status.Disconnected
        _isActive.value = false
        _route.value = null
    }

    /**
     * Check if Xray process is still alive (used by health check).
     * Returns true if NOT in Connected state (no-op for disconnected tunnels).
     */
    fun isProcessAlive(): Boolean {
        // Returns true unless Connected, so a health check flags a dead process only while the
        // tunnel is meant to be up.
        if (_status.value != Status.Connected) return true
        // A null process counts as not alive.
        return xrayProcess?.isAlive == true
    }

    // ── Private helpers ─────────────────────────────────────────────

    /**
     * Build Xray config JSON with:
     *  • SOCKS5 inbound on 127.0.0.1:SOCKS5_PORT (entry leg origin)
     *  • Outbound "entry" = VLESS or Trojan (DPI-safe leg)
     *  • Outbound "proxy" = VLESS or Trojan (exit leg), with proxySettings.tag = "entry"
     *
     * The proxySettings.tag key in xray routes proxy's TCP through the
     * "entry" outbound — Xray handles the chaining at the protocol layer.
     */
    private fun buildChainedConfig(pair: Pair): String {
        val entry = pair.entry
        val exit  = pair.exit

        val cfg = JSONObject().apply {
            // Log level — warning
            put("log", JSONObject().apply { put("loglevel", "warning") })

            // DNS — over TCP, IPv4 only
            put("dns", JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", "8.8.8.8"); put("port", 53); put("network", "tcp")
                    })
                    put(JSONObject().apply {
                        put("address", "1.1.1.1"); put("port", 53); put("network", "tcp")
                    })
                })
                // Resolves A records only, so DNS never hands back IPv6 addresses.
                put("queryStrategy", "UseIPv4")
            })

            // Inbound: SOCKS5 for local app traffic
            put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "socks-in")
                    put("port", SOCKS5_PORT)
                    put("listen", "127.0.0.1")
                    put("protocol", "socks")
                    put("settings", JSONObject().apply {
                        put("auth", "noauth")
                        // Lets SOCKS5 UDP ASSOCIATE through the inbound. Only UDP to port 443 is
                        // blocked later.
                        put("udp", true)
                    })
                    // With sniffing off, routing sees only the address the app asked for, not a
                    // domain sniffed from the traffic.
                    put("sniffing", JSONObject().apply { put("enabled", false) })
                })
            })

            // Outbounds
            put("outbounds", JSONArray().apply {
                // Outbound 1: exit (will route through entry)
                put(buildOutbound(exit, tag = "proxy", viaProxySettings = true, entryTag = "entry"))
                // Outbound 2: entry leg (TLS-disguised)
                put(buildOutbound(entry, tag = "entry", viaProxySettings = false, entryTag = null))
                // Outbound 3: direct (for traffic to the servers themselves — must NOT chain)
                put(JSONObject().apply {
                    put("tag", "direct")
                    put("protocol", "freedom")
                })
                // Outbound 4: block (used for UDP/443)
                put(JSONObject().apply {
                    put("tag", "block")
                    put("protocol", "blackhole")
                })
            })

            // Routing — SOCKS traffic goes via the chain, server addresses go direct
            put("routing", JSONObject().apply {
                put("domainStrategy", "AsIs")
                put("rules", JSONArray().apply {
                    // All local SOCKS traffic goes out via the chained exit
                    put(JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", JSONArray().put("socks-in"))
                        put("outboundTag", "proxy")
                    })
                    // Entry and exit server addresses must NOT route via "proxy" (would loop)
                    listOf(entry.serverHost, exit.serverHost).forEach { host ->
                        put(JSONObject().apply {
                            put("type", "field")
                            if (isIpLiteral(host)) put("ip", JSONArray().put(host))
                            else put("domain", JSONArray().put("full:$host"))
                            put("outboundTag", "direct")
                        })
                    }
                    // UDP/QUIC block to prevent leaks via UDP
                    put(JSONObject().apply {
                        put("type", "field")
                        // Blocking UDP on port 443 stops QUIC, so clients have to fall back to TCP
                        // through the chain.
                        put("network", "udp")
                        put("port", 443)
                        put("outboundTag", "block")
                    })
                })
            })
        }
        return cfg.toString(2)
    }

    /**
     * Treats any colon as IPv6 and any four groups of 1–3 digits as IPv4, without range-checking
     * the numbers.
     */
    private fun isIpLiteral(host: String): Boolean =
        host.contains(':') || host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))

    /**
     * Build a single outbound JSON for Xray.
     *
     * @param c VpnConfig
     * @param tag "proxy" for exit leg, "entry" for first hop
     * @param viaProxySettings true for the exit leg (not used in the output)
     * @param entryTag if non-null, this is exit leg → its traffic jumps via entryTag
     */
    private fun buildOutbound(
        c: VpnConfig,
        tag: String,
        viaProxySettings: Boolean,
        entryTag: String?
    ): JSONObject {
        val obj = when (c.protocol) {
            VpnProtocol.VLESS_REALITY -> buildVlessOutbound(c, tag)
            VpnProtocol.TROJAN        -> buildTrojanOutbound(c, tag)
            else -> error("Double VPN: unsupported protocol ${c.protocol} (only VLESS/Trojan can be chained)")
        }

        // proxySettings.tag chains this outbound's TCP through entryTag's outbound
        if (entryTag != null) {
            // Only the exit leg gets proxySettings. The entry outbound has none and dials its
            // server directly.
            obj.put("proxySettings", JSONObject().apply { put("tag", entryTag) })
        }
        return obj
    }

    private fun buildVlessOutbound(c: VpnConfig, tag: String): JSONObject = JSONObject().apply {
        put("tag", tag)
        put("protocol", "vless")
        put("settings", JSONObject().apply {
            put("vnext", JSONArray().apply {
                put(JSONObject().apply {
                    put("address", c.serverHost)
                    put("port", c.serverPort)
                    put("users", JSONArray().put(JSONObject().apply {
                        // A missing uuid is written as an empty string rather than leaving the key
                        // out.
                        put("id", c.uuid ?: "")
                        put("encryption", "none")
                    }))
                })
            })
        })
        put("streamSettings", JSONObject().apply {
            if (c.transport == "ws") {
                put("network", "ws")
                put("wsSettings", JSONObject().apply {
                    // Defaults to "/ws". The Host header falls back from wsHost to sni to
                    // serverHost.
                    put("path", c.wsPath ?: "/ws")
                    put("headers", JSONObject().apply {
                        put("Host", c.wsHost ?: c.sni ?: c.serverHost)
                    })
                })
                put("security", "tls")
                put("tlsSettings", JSONObject().apply {
                    // serverName is the fronting domain,
                    // falling back to sni, then to serverHost only as last resort.
                    put("serverName", c.frontingDomain ?: c.sni ?: c.serverHost)
                    put("fingerprint", "firefox")
                    // H2 first → if server doesn't speak H2, falls back to HTTP/1.1
                    put("alpn", JSONArray().put("h2").put("http/1.1"))
                    put("allowInsecure", false)
                })
            } else {
                put("network", "tcp")
                put("security", "reality")
                put("realitySettings", JSONObject().apply {
                    // Used only when the config has no sni.
                    put("serverName", c.sni ?: "www.microsoft.com")
                    put("fingerprint", "firefox")
                    put("show", false)
                    // Reality public key + shortId from the config; empty if missing.
                    put("publicKey", c.realityPublicKey ?: "")
                    put("shortId", c.realityShortId ?: "")
                    put("spiderX", "/")
                })
            }
        })
    }

    private fun buildTrojanOutbound(c: VpnConfig, tag: String): JSONObject = JSONObject().apply {
        put("tag", tag)
        put("protocol", "trojan")
        put("settings", JSONObject().apply {
            put("servers", JSONArray().put(JSONObject().apply {
                put("address", c.serverHost)
                put("port", c.serverPort)
                // A missing password is written as an empty string.
                put("password", c.password ?: "")
            }))
        })
        put("streamSettings", JSONObject().apply {
            put("network", "tcp")
            put("security", "tls")
            put("tlsSettings", JSONObject().apply {
                put("serverName", c.sni ?: c.serverHost)
                put("allowInsecure", false)
                put("fingerprint", "firefox")
                put("alpn", JSONArray().put("h2").put("http/1.1"))
            })
            // TCP keepalive settings
            put("sockopt", JSONObject().apply {
                // Xray reads these values in seconds: first probe after 20 s idle, then every 10
                // s.
                put("tcpKeepAliveIdle", 20)
                put("tcpKeepAliveInterval", 10)
            })
        })
    }

    private fun writeConfigFile(configJson: String): File {
        // Overwritten on every connect. Only one config file exists at a time.
        val f = File(context.filesDir, CONFIG_FILE_NAME)
        f.writeText(configJson)
        return f
    }

    private suspend fun startXrayProcess(xrayBin: File, configFile: File) {
        // Stderr is merged into stdout, so a single reader gets both crash output and the log
        // stream.
        val process = ProcessBuilder(
            xrayBin.absolutePath, "run", "-c", configFile.absolutePath
        ).redirectErrorStream(true).start()

        // Stored before the health checks, so that when they throw, stopXrayProcess in connect's
        // catch blocks can still kill this process.
        xrayProcess = process

        // 800ms early-crash detection
        kotlinx.coroutines.delay(800)
        if (!process.isAlive) {
            // The process is already dead here, so readText reaches EOF and returns everything
            // xray printed.
            val out = process.inputStream.bufferedReader().readText()
            Log.e(TAG, "Double VPN xray crashed immediately:\n$out")
            // Keeps the exception message short. The full output is in the log line above.
            throw RuntimeException("Double VPN xray exited immediately: ${out.take(300)}")
        }

        // Wait for SOCKS5 port to accept connections (up to 6 attempts)
        var portReady = false
        // Worst case is about 800 ms + 6 × (300 ms connect + 400 ms delay) ≈ 5 s, well inside
        // CONNECT_TIMEOUT_MS (20 s).
        for (attempt in 1..6) {
            portReady = withContext(Dispatchers.IO) { isSocks5PortReady() }
            if (portReady) break
            if (!process.isAlive) {
                val out = withContext(Dispatchers.IO) { process.inputStream.bufferedReader().readText() }
                throw RuntimeException("Double VPN xray died before SOCKS5 ready: ${out.take(300)}")
            }
            kotlinx.coroutines.delay(400)
        }
        if (!portReady) throw RuntimeException("Double VPN SOCKS5 not listening after timeout")
        Log.i(TAG, "Double VPN SOCKS5 port $SOCKS5_PORT ready")
        // isActive becomes true only after the SOCKS5 port has accepted a connection, not when the
        // process starts.
        _isActive.value = true

        // Background log pumper
        logJob = scope.launch {
            try {
                process.inputStream.bufferedReader().use { r ->
                    r.forEachLine { Log.d(TAG, "DoubleVPN xray: $it") }
                }
            } catch (_: Exception) {}
        }
    }

    private fun isSocks5PortReady(): Boolean = try {
        java.net.Socket().apply {
            // No data is read, so the 300 ms connect timeout is the limit that matters.
            soTimeout = 300
            connect(java.net.InetSocketAddress("127.0.0.1", SOCKS5_PORT), 300)
            close()
        }
        true
    } catch (_: Exception) { false }

    /**
     * Stop xray and try to make sure port SOCKS5_PORT is free afterward.
     *
     * Three-tier kill strategy:
     *  1. destroy() + waitFor(2s) — graceful
     *  2. destroyForcibly() if still alive — hard kill
     *  3. fuser -k shell command — last resort, for any process still holding the port
     */
    private fun stopXrayProcess() {
        logJob?.cancel(); logJob = null
        // The field is cleared before the kill starts, so a second call finds null and only runs
        // the port cleanup below.
        val p = xrayProcess; xrayProcess = null
        if (p != null) {
            p.destroy()
            // waitFor returns false if xray is still running after 2 s. An interrupt or other
            // exception counts the same way, so the forced kill still runs.
            val exited = try { p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) { false }
            if (!exited) {
                Log.w(TAG, "Double VPN xray didn't exit, destroyForcibly()")
                p.destroyForcibly()
                try { p.waitFor(1, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) {}
            }
        }

        // Safety net — kill any process still holding port 10818 via fuser.
        try {
            // Runs even when no process was tracked, so a leftover xray from an earlier run can
            // also release the port. Failures, such as fuser being absent, are ignored, and the
            // wait is capped at 2 s.
            Runtime.getRuntime().exec(arrayOf(
                "sh", "-c",
                "fuser -k $SOCKS5_PORT/tcp 2>/dev/null; " +
                "fuser -k $SOCKS5_PORT/tcp6 2>/dev/null"
            )).waitFor(2, java.util.concurrent.TimeUnit.SECONDS)
        } catch (_: Exception) {}

        // Verify port is actually free (probe with socket connect; if refused, port free)
        val deadline = System.currentTimeMillis() + 1500
        // Polls for up to 1.5 s, with a 100 ms connect timeout and a 200 ms sleep between probes,
        // so about 5 probes at most. It returns quietly whether or not the port was freed and
        // never throws.
        while (System.currentTimeMillis() < deadline) {
            val free = try {
                java.net.Socket().apply {
                    soTimeout = 100
                    connect(java.net.InetSocketAddress("127.0.0.1", SOCKS5_PORT), 100)
                    close()
                }
                false  // connect succeeded — port still held
            } catch (_: Exception) { true }  // connect refused — port free
            if (free) return
            Thread.sleep(200)
        }
    }
}
