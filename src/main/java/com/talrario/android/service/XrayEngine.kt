package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.domain.model.TrafficStats
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.util.FileLogger
import com.talrario.android.util.RuIpRanges
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so every caller shares one process handle and one state flow; xrayProcess and
 * logJob hold the live run, are set in startXrayProcess() and are cleared in stopXrayProcess().
 */
@Singleton
class XrayEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "XrayEngine"
        private const val XRAY_ASSET_NAME = "xray"
        /**
         * killPort() matches the literal text xray_config.json with pkill, so renaming this
         * constant without changing that string would stop pkill from finding the process.
         */
        const val CONFIG_FILE_NAME = "xray_config.json"
        /**
         * Bounds only startXrayProcess() inside connect(): an 800 ms delay plus up to six 400 ms
         * sleeps is 3.2 s, plus up to 300 ms for each port probe.
         */
        const val CONNECT_TIMEOUT_MS = 15_000L
        /**
         * One value shared by the socks-in inbound of the generated config, the readiness probe,
         * killPort() and waitForPortFree(), so all of them look at the same port.
         */
        const val SOCKS5_PORT = 10808

        /**
         * Resolved from nativeLibraryDir rather than filesDir; the binary is packaged as a .so, so
         * it is installed into that directory.
         */
        private fun xrayBinPath(context: Context): File =
            File(context.applicationInfo.nativeLibraryDir, "libxray.so")
    }

    /**
     * Moves Disconnected → Connecting → Connected or Error in connect(), and Disconnecting →
     * Disconnected in disconnect().
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * Reset to a fresh TrafficStats in disconnect().
     */
    private val _trafficStats = MutableStateFlow(TrafficStats())
    val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

    private var xrayProcess: Process? = null
    private var logJob: Job? = null
    /**
     * SupervisorJob keeps a failure in one child from cancelling the scope; the only job launched
     * here is the xray output reader.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val quicVnServer = QuicVnServer()

    suspend fun connect(config: VpnConfig): Result<Unit> {
        // Tears down a live session first so the SOCKS5 port is free for the new process; from
        // Connecting or Error no disconnect runs here.
        if (_state.value is VpnState.Connected) disconnect()
        _state.value = VpnState.Connecting

        return withContext(Dispatchers.IO) {
            try {
                // A null result means libxray.so is absent; the code fails before any config is
                // written or any process is started.
                val xrayBin = prepareXrayBinary()
                    ?: run {
                        _state.value = VpnState.Error(
                            VpnFailReason.UNKNOWN,
                            "xray binary not found in assets"
                        )
                        // return@withContext leaves the whole IO block with this failure, so the
                        // rest of the try is skipped.
                        return@withContext Result.failure(Exception("xray binary not found"))
                    }

                // Throws IllegalStateException for protocols it does not handle; the generic catch
                // below turns that into an Error state.
                val configJson = buildXrayConfig(config)
                val configFile = writeConfigFile(configJson)

                // Not fatal: connect goes on even if the QUIC helper could not bind its port.
                if (!quicVnServer.start()) {
                    FileLogger.w(TAG, "QuicVnServer failed to bind 127.0.0.1:17443 \u2014 QUIC refusals degrade to ICMP refused (still a signal)")
                }

                // On expiry this throws TimeoutCancellationException, which the first catch
                // handles as TIMEOUT.
                withTimeout(CONNECT_TIMEOUT_MS) {
                    startXrayProcess(xrayBin, configFile)
                }

                // Connected is set only after startXrayProcess() has seen the SOCKS5 port accept a
                // connection.
                _state.value = VpnState.Connected(
                    protocol = config.protocol,
                    serverName = config.serverName
                )
                Log.i(TAG, "xray connected via ${config.protocol} to ${config.serverHost}")
                Result.success(Unit)

            } catch (e: TimeoutCancellationException) {
                stopXrayProcess()
                _state.value = VpnState.Error(VpnFailReason.TIMEOUT, "xray connection timed out")
                Result.failure(e)
            } catch (e: Exception) {
                stopXrayProcess()
                // Maps the exception to a reason by its type and message keywords, e.g. a message
                // containing "unreachable" gives SERVER_UNREACHABLE.
                val reason = classifyError(e)
                _state.value = VpnState.Error(reason, e.message ?: "Unknown error")
                Log.e(TAG, "xray connect failed: ${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * Disconnecting stays visible for the whole teardown, which can block for seconds: up to 2 s
     * for a normal exit, 1 s after a forced kill, 2 s for each killPort() command and 1.5 s for
     * the port wait.
     */
    suspend fun disconnect(): Result<Unit> {
        _state.value = VpnState.Disconnecting
        return withContext(Dispatchers.IO) {
            stopXrayProcess()
            _state.value = VpnState.Disconnected
            _trafficStats.value = TrafficStats()
            Log.i(TAG, "xray disconnected")
            Result.success(Unit)
        }
    }

    /**
     * Not suspending: the blocking teardown runs on the caller's thread, and unlike disconnect()
     * trafficStats is left as it is.
     */
    fun forceDisconnected() {
        stopXrayProcess()
        _state.value = VpnState.Disconnected
    }

    /**
     * Only rewrites the state; it starts no process and does not check isProcessAlive().
     */
    fun forceConnected(protocol: VpnProtocol, serverName: String) {
        _state.value = VpnState.Connected(protocol = protocol, serverName = serverName)
    }

    /** Returns true if the xray subprocess is currently running. */
    fun isProcessAlive(): Boolean = xrayProcess?.isAlive == true

    /**
     * Checks only that the file exists; the executable flag is logged but not required, so a
     * non-executable file fails later at ProcessBuilder.start() and is reported through connect's
     * generic catch.
     */
    private fun prepareXrayBinary(): File? {
        // Native JNI lib directory: libxray.so is shipped in jniLibs/arm64-v8a/.
        val nativeLib = xrayBinPath(context)
        if (nativeLib.exists()) {
            Log.i(TAG, "xray binary found at ${nativeLib.absolutePath}, executable=${nativeLib.canExecute()}")
            return nativeLib
        }
        Log.e(TAG, "libxray.so not found at ${nativeLib.absolutePath}. " +
                   "Ensure jniLibs/arm64-v8a/libxray.so is present in the project.")
        return null
    }

    /**
     * Overwrites the same file in filesDir on every connect, then parses the JSON back only to log
     * the dns section and the dns-out outbound; a parse error is only logged and the written file
     * is still returned.
     */
    private fun writeConfigFile(configJson: String): File {
        val configFile = File(context.filesDir, CONFIG_FILE_NAME)
        configFile.writeText(configJson)
        // Диагностика: какой DNS в конфиге и что попадет во FileLogger.
        try {
            val cfg = org.json.JSONObject(configJson)
            val dns = cfg.optJSONObject("dns")
            FileLogger.i(TAG, "config.dns=${dns?.toString()}")
            val outbounds = cfg.optJSONArray("outbounds")
            // A missing outbounds array gives a length of 0, so the loop body never runs.
            for (i in 0 until (outbounds?.length() ?: 0)) {
                val ob = outbounds?.optJSONObject(i)
                if (ob?.optString("tag") == "dns-out") {
                    FileLogger.i(TAG, "config.dns-out=$ob")
                }
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "config dump failed: ${e.message}")
        }
        return configFile
    }

    private suspend fun startXrayProcess(xrayBin: File, configFile: File) {
        // redirectErrorStream merges stderr into stdout, so the single inputStream read below
        // carries both the crash output and the running log.
        val process = ProcessBuilder(
            xrayBin.absolutePath,
            "run",
            "-c", configFile.absolutePath
        ).redirectErrorStream(true).start()

        // Stored before the checks so that if one of them throws, connect's call to
        // stopXrayProcess() can still destroy the process.
        xrayProcess = process

        // Короткая задержка перед первой проверкой
        kotlinx.coroutines.delay(800)
        // A process that is already dead after 800 ms usually means xray could not run or rejected
        // its config; readText() reaches end of stream because the process has exited.
        if (!process.isAlive) {
            val output = process.inputStream.bufferedReader().readText()
            Log.e(TAG, "xray crashed immediately. Output:\n$output")
            FileLogger.e("Xray", "crashed immediately: ${output.take(400)}")
            throw RuntimeException("xray process exited immediately. Output: ${output.take(300)}")
        }

        // Poll SOCKS5 port with 400ms interval, 6 attempts = up to 2.4s extra wait
        for (attempt in 0 until 6) {
            // Each pass probes once; if the port is closed and the process has died it throws with
            // the output, otherwise it sleeps 400 ms. The logged time is nominal: ready on the
            // first probe logs 800 + 1 × 400 = 1200 ms, and probe durations are not counted.
            if (!isSocks5PortReady()) {
                if (!process.isAlive) {
                    val out = process.inputStream.bufferedReader().readText()
                    Log.e(TAG, "xray died while waiting for SOCKS5 port. Output:\n$out")
                    FileLogger.e("Xray", "died waiting for SOCKS5: ${out.take(400)}")
                    throw RuntimeException("xray died before SOCKS5 port was ready. Output: ${out.take(300)}")
                }
                Log.d(TAG, "SOCKS5 port $SOCKS5_PORT not ready yet, waiting... (${attempt + 1}/6)")
                kotlinx.coroutines.delay(400)
            } else {
                Log.i(TAG, "SOCKS5 port $SOCKS5_PORT ready after ${800 + (attempt + 1) * 400}ms")
                // Verify process is still alive after port-ready (catch zombie port holders)
                if (!process.isAlive) {
                    // The read is guarded so that a stream error still produces the exception
                    // below, with empty output.
                    val out = try { process.inputStream.bufferedReader().readText() } catch (_: Exception) { "" }
                    Log.e(TAG, "xray died immediately after port became ready (zombie port?). Output:\n$out")
                    throw RuntimeException("xray process died after SOCKS5 port ready \u2014 possible zombie. Output: ${out.take(300)}")
                }
                break
            }
        }
        // After six failed probes the loop ends without a break and this final probe decides;
        // after a break the port is probed once more.
        if (!isSocks5PortReady()) {
            throw RuntimeException("xray SOCKS5 port $SOCKS5_PORT not listening after startup timeout")
        }

        // Reads the same merged stdout for the lifetime of the process; the loop ends when the
        // stream reaches end of file after xray exits, or when the read throws.
        logJob = scope.launch {
            val outFile = try {
                // getExternalFilesDir() returns null when external storage is unavailable, so the
                // internal filesDir is used instead. The file is truncated at the start of each
                // run; if it cannot be created, the job returns and the output is never read.
                val base = context.getExternalFilesDir(null) ?: context.filesDir
                File(base, "xray_output.log").also { it.writeText("") }
            } catch (_: Exception) { return@launch }
            try {
                process.inputStream.bufferedReader().use { reader ->
                    reader.forEachLine { line ->
                        Log.d(TAG, "xray: $line")
                        // Логируем только важные строки в FileLogger
                        if (line.contains("failed", ignoreCase = true) ||
                            line.contains("rejected", ignoreCase = true) ||
                            line.contains("invalid", ignoreCase = true) ||
                            line.contains("error", ignoreCase = true) ||
                            line.contains("timeout", ignoreCase = true) ||
                            line.contains("refused", ignoreCase = true)) {
                            // Every line goes to logcat, but only lines containing one of these
                            // keywords (any case) go to FileLogger, cut to 400 characters.
                            FileLogger.w("Xray", line.take(400))
                        }
                        try {
                            outFile.appendText(line + "\n")
                            // Tail: keep last 50 lines only
                            if (outFile.length() > 50_000) {
                                // Once the file passes 50,000 bytes it is rewritten with only its
                                // last 50 lines and then grows again. Write errors are swallowed
                                // so the reader keeps draining the process output.
                                outFile.writeText(outFile.readLines().takeLast(50).joinToString("\n") + "\n")
                            }
                        } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * A TCP connect that succeeds within 300 ms counts as listening; any exception, whether
     * refused or timed out, counts as not ready.
     */
    private fun isSocks5PortReady(): Boolean {
        return try {
            val s = Socket()
            s.soTimeout = 300
            s.connect(InetSocketAddress("127.0.0.1", SOCKS5_PORT), 300)
            s.close()
            true
        } catch (e: Exception) { false }
    }

    /**
     * Also runs when no process exists: QuicVnServer is stopped, killPort() runs and
     * waitForPortFree() still waits up to 1.5 s, whose result is ignored. The field is cleared
     * before the process is destroyed, so isProcessAlive() reports false during teardown.
     */
    private fun stopXrayProcess() {
        logJob?.cancel()
        logJob = null
        quicVnServer.stop()
        val process = xrayProcess
        xrayProcess = null
        if (process != null) {
            // destroy() asks the process to terminate; if it has not exited within 2 s it is
            // killed forcibly and given 1 s more. An interrupted wait counts as not exited.
            process.destroy()
            val exited = try { process.waitFor(2, TimeUnit.SECONDS) } catch (_: Exception) { false }
            if (!exited) {
                Log.w(TAG, "xray didn't exit in 2s, destroyForcibly()")
                process.destroyForcibly()
                try { process.waitFor(1, TimeUnit.SECONDS) } catch (_: Exception) {}
            }
        }
        // Принудительно убиваем процесс, занимающий SOCKS5 порт
        // (на случай если предыдущий xray завис и держит порт)
        killPort(SOCKS5_PORT)

        // Wait for the SOCKS5 port to actually be free before returning.
        waitForPortFree(SOCKS5_PORT, 1500L)
    }

    /**
     * Runs two shell commands, each capped at 2 s: fuser kills whatever holds the TCP port over
     * IPv4 or IPv6, and pkill matches any command line containing the config file name, which the
     * xray started by startXrayProcess() carries. Exit codes are not checked, so "completed" is
     * logged even when nothing was killed or the tool is absent.
     */
    private fun killPort(port: Int) {
        // Try two independent methods — fuser and pkill.
        try {
            val p = Runtime.getRuntime().exec(arrayOf("sh", "-c",
                "fuser -k $port/tcp 2>/dev/null; fuser -k $port/tcp6 2>/dev/null"))
            p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)
            Log.i(TAG, "killPort($port): fuser completed")
        } catch (e: Exception) {
            Log.d(TAG, "killPort($port) fuser failed (expected on some devices): ${e.message}")
        }
        try {
            // Also kill by config file name in case fuser missed it
            val p = Runtime.getRuntime().exec(arrayOf("sh", "-c",
                "pkill -f xray_config.json 2>/dev/null"))
            p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)
            Log.i(TAG, "killPort($port): pkill completed")
        } catch (e: Exception) {
            Log.d(TAG, "killPort($port) pkill failed: ${e.message}")
        }
    }

    /**
     * Inverted probe: a successful connect means the port is still held, so it sleeps 200 ms and
     * retries; any exception counts as free. Each round takes at most about 300 ms, so 1500 ms
     * allows roughly five probes. Thread.sleep blocks the calling thread.
     */
    private fun waitForPortFree(port: Int, maxWaitMs: Long): Boolean {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < maxWaitMs) {
            try {
                val socket = Socket()
                socket.soTimeout = 100
                socket.connect(InetSocketAddress("127.0.0.1", port), 100)
                socket.close()
                // Connect succeeded = port is STILL in use, keep waiting
            } catch (_: Exception) {
                // Connection refused = port is free
                Log.i(TAG, "waitForPortFree($port): port free after ${System.currentTimeMillis() - start}ms")
                return true
            }
            Thread.sleep(200)
        }
        Log.w(TAG, "waitForPortFree($port): port still in use after ${maxWaitMs}ms!")
        return false
    }

    /**
     * Builds the whole config as JSON: log, dns, one socks inbound, five outbounds and routing
     * rules. Routing refers to outbounds by the tags proxy, direct, block, quic-vn and dns-out, so
     * each protocol builder must tag its outbound "proxy". Xray applies the first matching rule,
     * so order matters: in split mode a UDP/443 packet to an RU CIDR hits the direct IP rule
     * before the QUIC rule and bypasses quic-vn.
     */
    fun buildXrayConfig(config: VpnConfig): String {
        // Ensure the RU CIDR list is loaded before cidrList() is used below.
        RuIpRanges.ensureInit(context)
        Log.i(TAG, "buildXrayConfig: protocol=${config.protocol}, host=${config.serverHost}:${config.serverPort}")
        // Logs only whether each secret is set: "***" when present, "null" when absent.
        Log.i(TAG, "  uuid=${config.uuid?.let { "***" }}, password=${config.password?.let { "***" }}")
        Log.i(TAG, "  sni=${config.sni}, publicKey=${config.realityPublicKey?.take(12)}..., shortId=${config.realityShortId}")
        Log.i(TAG, "  transport=${config.transport}, wsPath=${config.wsPath}, allTrafficMode=${config.allTrafficMode}")
        FileLogger.i(TAG, "buildXrayConfig: chainProxy=${config.chainProxy}, domainStrategy=${if (config.chainProxy) "AsIs" else "IPIfNonMatch"}, localhostDnsServer=${!config.chainProxy}, dnsVia=${if (!config.chainProxy && !config.dnsRelay) "direct 8.8.8.8:53/tcp" else "relay 127.0.0.1:5354"}, allTrafficMode=${config.allTrafficMode}, protocol=${config.protocol}")

        // chainProxy takes priority over the protocol, so even the protocols rejected below get
        // the SOCKS chain outbound; error() fires only when chainProxy is false.
        val outboundsJson = if (config.chainProxy) {
            // chainProxy=true: SOCKS5 outbound на 127.0.0.1:10818
            buildChainProxyOutbound(config)
        } else when (config.protocol) {
            VpnProtocol.VLESS_REALITY -> buildVlessRealityOutbound(config)
            VpnProtocol.TROJAN -> buildTrojanOutbound(config)
            VpnProtocol.CLOAK_OPENVPN,
            VpnProtocol.SSH_TUNNEL,
            VpnProtocol.TRUST_TUNNEL,
            VpnProtocol.AUTO -> error("XrayEngine does not handle ${config.protocol}")
        }

        val configJson = JSONObject()

        val logObj = JSONObject()
        logObj.put("loglevel", "info")
        configJson.put("log", logObj)

        // DNS: основной сервер — 8.8.8.8:53/tcp напрямую, либо локальный relay
        // 127.0.0.1:5354 при chainProxy/dnsRelay.
        if (config.allTrafficMode) {
            val dnsObj = JSONObject()
            val upstreamBypassed = config.chainProxy || config.dnsRelay
            val servers = JSONArray().apply {
                put(JSONObject().apply {
                    // primary — plain DNS direct, либо relay, если chain/relay активны.
                    if (!upstreamBypassed) {
                        put("address", "8.8.8.8"); put("port", 53); put("network", "tcp")
                    } else {
                        put("address", "127.0.0.1"); put("port", 5354)
                    }
                })
                put(JSONObject().apply {
                    put("address", "localhost")
                    put("domains", JSONArray().apply {
                        put("domain:service.example")
                        put("domain:service-mirror.example")
                    })
                })
                put("1.1.1.1")
            }
            dnsObj.put("servers", servers)
            // Only A records are requested, which matches the rule that blocks all IPv6
            // destinations.
            dnsObj.put("queryStrategy", "UseIPv4")
            configJson.put("dns", dnsObj)
        } else {
            val dnsObj = JSONObject()
            val servers = JSONArray().apply {
                // primary: 8.8.8.8 напрямую или локальный relay.
                if (!config.chainProxy && !config.dnsRelay) {
                    put(JSONObject().apply { put("address", "8.8.8.8"); put("port", 53); put("network", "tcp") })
                } else {
                    put(JSONObject().apply { put("address", "127.0.0.1"); put("port", 5354) })
                }
                // RU_DIRECT_DOMAINS → локальный DNS (кроме chainProxy).
                if (!config.chainProxy) {
                    put(JSONObject().apply {
                        put("address", "localhost")
                        put("domains", JSONArray().apply {
                            for (d in DnsPolicy.RU_DIRECT_DOMAINS) put("domain:$d")
                        })
                    })
                }
            }
            dnsObj.put("servers", servers)
            dnsObj.put("queryStrategy", "UseIPv4")
            configJson.put("dns", dnsObj)
        }

        val inboundsArr = JSONArray()
        // Listens on loopback only, without authentication. UDP is enabled because the DNS and
        // QUIC rules match UDP. With sniffing off, domain rules see only a host name the SOCKS
        // client sends itself.
        val socksIn = JSONObject()
        socksIn.put("tag", "socks-in")
        socksIn.put("port", SOCKS5_PORT)
        socksIn.put("listen", "127.0.0.1")
        socksIn.put("protocol", "socks")
        socksIn.put("settings", JSONObject().apply {
            put("auth", "noauth")
            put("udp", true)
        })
        socksIn.put("sniffing", JSONObject().apply { put("enabled", false) })
        inboundsArr.put(socksIn)
        configJson.put("inbounds", inboundsArr)

        val outboundsArr = JSONArray()
        // The proxy outbound goes first because xray uses the first outbound when no rule matches;
        // the catch-all rule at the end also sends remaining traffic there.
        outboundsArr.put(outboundsJson)  // outbounds[0]=proxy

        // outbounds[1]=direct: freedom
        outboundsArr.put(JSONObject().apply { put("tag", "direct"); put("protocol", "freedom") })
        // outbounds[2]=block: blackhole
        outboundsArr.put(JSONObject().apply { put("tag", "block"); put("protocol", "blackhole") })

        // outbounds[3]=quic-vn: freedom с redirect на локальный QuicVnServer (127.0.0.1:17443).
        outboundsArr.put(JSONObject().apply {
            put("tag", "quic-vn")
            put("protocol", "freedom")
            put("settings", JSONObject().apply {
                put("redirect", "127.0.0.1:17443")
            })
        })

        // outbounds[4]=dns-out: DNS-запросы через xray DNS engine
        outboundsArr.put(JSONObject().apply {
            // Uses the same upstream choice as the primary DNS server, always over TCP, both in
            // settings and in streamSettings.
            put("tag", "dns-out")
            put("protocol", "dns")
            put("settings", JSONObject().apply {
                if (!config.chainProxy && !config.dnsRelay) {
                    put("address", "8.8.8.8"); put("port", 53)
                } else {
                    put("address", "127.0.0.1"); put("port", 5354)
                }
                put("network", "tcp")
            })
            put("streamSettings", JSONObject().apply { put("network", "tcp") })
        })
        configJson.put("outbounds", outboundsArr)

        val routingObj = JSONObject()
        // domainStrategy: chainProxy → AsIs, иначе IPIfNonMatch.
        routingObj.put("domainStrategy", if (config.chainProxy) "AsIs" else "IPIfNonMatch")
        val rulesArr = JSONArray()

        // Loopback → direct.
        run {
            // Placed first so loopback destinations never reach the proxy or the block rules.
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("outboundTag", "direct")
            rule.put("ip", JSONArray().apply { put("127.0.0.0/8") })
            rulesArr.put(rule)
        }

        // DNS (UDP/53 из socks-in) → dns-out.
        run {
            // UDP/53 from socks-in is answered by xray's DNS engine through dns-out.
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("inboundTag", JSONArray().apply { put("socks-in") })
            rule.put("port", "53")
            rule.put("network", "udp")
            rule.put("outboundTag", "dns-out")
            rulesArr.put(rule)
        }

        // allTrafficMode: остальной UDP/53 → proxy.
        if (config.allTrafficMode) {
            // Placed after the socks-in DNS rule, so it only gets UDP/53 traffic that rule did not
            // match.
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("outboundTag", "proxy")
            rule.put("port", "53")
            rule.put("network", "udp")
            rulesArr.put(rule)
        }

        // Домены самого сервиса → direct.
        run {
            // The two service domains always go direct, in both modes.
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("outboundTag", "direct")
            rule.put("domain", JSONArray().apply {
                put("domain:service.example")
                put("domain:service-mirror.example")
            })
            rulesArr.put(rule)
        }

        if (!config.allTrafficMode) {
            // Route Russian domains and IP ranges directly
            run {
                // Split mode only: a domain rule from RU_DIRECT_DOMAINS and, if the list loaded by
                // ensureInit() is not empty, an IP rule; an empty list adds no rule rather than an
                // empty ip array.
                val rule = JSONObject()
                rule.put("type", "field")
                rule.put("outboundTag", "direct")
                val rDirects = JSONArray()
                for (d in DnsPolicy.RU_DIRECT_DOMAINS) rDirects.put("domain:$d")
                rule.put("domain", rDirects)
                rulesArr.put(rule)

                val cidrs = RuIpRanges.cidrList()
                if (cidrs.isNotEmpty()) {
                    val cidrRule = JSONObject()
                    cidrRule.put("type", "field")
                    cidrRule.put("outboundTag", "direct")
                    cidrRule.put("ip", JSONArray().apply { cidrs.forEach { put(it) } })
                    rulesArr.put(cidrRule)
                }
            }
        }

        // QUIC (UDP/443) → quic-vn.
        run {
            // Reached only by UDP/443 that no earlier direct rule claimed.
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("outboundTag", "quic-vn")
            rule.put("network", "udp")
            rule.put("port", "443")
            rulesArr.put(rule)
        }

        // IPv6 → block.
        run {
            // ::/0 matches every IPv6 destination, and it comes before the catch-all so such
            // traffic never goes to the proxy.
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("outboundTag", "block")
            rule.put("ip", JSONArray().apply { put("::/0") })
            rulesArr.put(rule)
        }

        // Catch-all → proxy (TCP+UDP).
        run {
            // Matches every remaining TCP and UDP flow.
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("outboundTag", "proxy")
            rule.put("network", "tcp,udp")
            rulesArr.put(rule)
        }

        routingObj.put("rules", rulesArr)
        configJson.put("routing", routingObj)

        // Pretty-printed with two-space indent; writeConfigFile() parses this text again only for
        // logging.
        return configJson.toString(2)
    }

    /**
     * Any transport other than "ws" produces tcp with REALITY. With ws, no tlsFragment and a
     * frontingDomain F, the address is F while the Host header stays wsHost, then sni, then
     * serverHost; with tlsFragment set, the address stays serverHost and F becomes the TLS
     * serverName.
     */
    private fun buildVlessRealityOutbound(c: VpnConfig): JSONObject {
        return JSONObject().apply {
            put("tag", "proxy")
            put("protocol", "vless")
            put("settings", JSONObject().apply {
                put("vnext", JSONArray().apply {
                    put(JSONObject().apply {
                        // WS без tlsFragment: подключаемся к frontingDomain, если он задан;
                        // иначе к serverHost.
                        val target = if (c.transport == "ws" && !c.tlsFragment && c.frontingDomain != null)
                            c.frontingDomain!! else c.serverHost
                        put("address", target)
                        put("port", c.serverPort)
                        put("users", JSONArray().apply {
                            put(JSONObject().apply {
                                // A null uuid is written as an empty id.
                                put("id", c.uuid ?: "")
                                put("encryption", "none")
                            })
                        })
                    })
                })
            })
            put("streamSettings", JSONObject().apply {
                if (c.transport == "ws") {
                    // WS: заголовок Host берётся из wsHost (по умолчанию SNI).
                    put("network", "ws")
                    put("wsSettings", JSONObject().apply {
                        put("path", c.wsPath ?: "/")
                        put("headers", JSONObject().apply {
                            put("Host", c.wsHost ?: c.sni ?: c.serverHost)
                        })
                    })
                    // ws with TLS: serverName falls back from frontingDomain to sni to serverHost,
                    // and ALPN offers h2 then http/1.1.
                    if (c.tlsFragment) {
                        // tlsFragment: TLS поверх ws.
                        put("security", "tls")
                        put("tlsSettings", JSONObject().apply {
                            put("serverName", c.frontingDomain ?: c.sni ?: c.serverHost)
                            put("fingerprint", "firefox")
                            put("alpn", JSONArray().put("h2").put("http/1.1"))
                            put("allowInsecure", c.allowInsecure)
                        })
                    } else {
                        // Default: чистый ws без TLS.
                        put("security", "none")
                    }
                } else {
                    // tcp + REALITY.
                    put("network", "tcp")
                    put("security", "reality")
                    put("realitySettings", JSONObject().apply {
                        // A fixed host name is used as serverName when sni is null; a missing
                        // public key or shortId is written as an empty string.
                        put("serverName", c.sni ?: "www.microsoft.com")
                        put("fingerprint", "firefox")
                        put("show", false)
                        put("publicKey", c.realityPublicKey ?: "")
                        put("shortId", c.realityShortId ?: "")
                        put("spiderX", "/")
                    })
                }
                // Keep-alive: держим NAT-маппинг живым.
                put("sockopt", JSONObject().apply {
                    // Xray reads these sockopt values in seconds: 20 s idle before the first
                    // probe, then one every 10 s.
                    put("tcpKeepAliveIdle", 20)
                    put("tcpKeepAliveInterval", 10)
                })
            })
        }
    }

    /**
     * Trojan always uses TLS over either ws (default path /trojan-ws) or plain tcp, and has no
     * fronting: the address is always serverHost and serverName is sni or serverHost. A null
     * password is written as an empty string.
     */
    private fun buildTrojanOutbound(c: VpnConfig): JSONObject {
        return JSONObject().apply {
            put("tag", "proxy")
            put("protocol", "trojan")
            put("settings", JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", c.serverHost)
                        put("port", c.serverPort)
                        put("password", c.password ?: "")
                    })
                })
            })
            put("streamSettings", JSONObject().apply {
                if (c.transport == "ws") {
                    // WS-транспорт.
                    put("network", "ws")
                    put("wsSettings", JSONObject().apply {
                        put("path", c.wsPath ?: "/trojan-ws")
                        put("headers", JSONObject().apply {
                            put("Host", c.wsHost ?: c.sni ?: c.serverHost)
                        })
                    })
                } else {
                    // прямой TCP.
                    put("network", "tcp")
                }
                put("security", "tls")
                put("tlsSettings", JSONObject().apply {
                    // SNI: sni, иначе serverHost.
                    put("serverName", c.sni ?: c.serverHost)
                    put("allowInsecure", c.allowInsecure)
                    put("fingerprint", "firefox")
                    // HTTP/2 с fallback на HTTP/1.1.
                    put("alpn", JSONArray().put("h2").put("http/1.1"))
                })
                put("sockopt", JSONObject().apply {
                    put("tcpKeepAliveIdle", 20)
                    put("tcpKeepAliveInterval", 10)
                })
            })
        }
    }

    /**
     * chainProxy outbound: SOCKS5 → 127.0.0.1:10818.
     */
    private fun buildChainProxyOutbound(c: VpnConfig): JSONObject = JSONObject().apply {
        // Ignores every field of c and connects without credentials; the "proxy" tag is what lets
        // the routing rules reach it.
        put("tag", "proxy")
        put("protocol", "socks")
        put("settings", JSONObject().apply {
            put("servers", JSONArray().apply {
                put(JSONObject().apply {
                    put("address", "127.0.0.1")
                    put("port", 10818)
                })
            })
        })
    }

    /**
     * The first matching branch wins, and message checks ignore case, so "auth timeout" gives
     * TIMEOUT because timeout is checked before auth. A null message skips the keyword checks and
     * gives UNKNOWN.
     */
    fun classifyError(e: Exception): VpnFailReason = when {
        e is TimeoutCancellationException -> VpnFailReason.TIMEOUT
        e.message?.contains("timeout", ignoreCase = true) == true -> VpnFailReason.TIMEOUT
        e.message?.contains("auth", ignoreCase = true) == true -> VpnFailReason.AUTH_FAILED
        e.message?.contains("unreachable", ignoreCase = true) == true -> VpnFailReason.SERVER_UNREACHABLE
        else -> VpnFailReason.UNKNOWN
    }
}
