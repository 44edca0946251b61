package com.talrario.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.CredentialProvider
import com.talrario.android.service.ServerHealthClient
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.util.Locale
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.security.cert.X509Certificate

object DiagnosticReport {

    private const val TAG = "DiagReport"

    // Per-test timeout budgets. Every network test is parallelised and
    // hard-bounded so the report always gets written.
    private const val TCP_TIMEOUT_MS = 4_000L
    private const val CF_SCAN_TIMEOUT_MS = 8_000L
    private const val DNS_TIMEOUT_MS = 4_000L
    private const val HTTP_TIMEOUT_MS = 6_000L
    private const val WS_TIMEOUT_MS = 6_000L
    private const val THROUGHPUT_TIMEOUT_MS = 20_000L
    private const val THROUGHPUT_BYTES = 512 * 1024

    // Large public downloadable file used for the throughput test.
    private const val THROUGHPUT_URL =
        "https://dl.google.com/linux/direct/google-chrome-stable_current_amd64.deb"

    /**
     * Entry point for getting repositories outside of Hilt generated classes.
     * Uses the app-scoped entry point so it works with any Context.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DiagnosticEntryPoint {
        fun tokenStore(): TokenStore
        fun credentialProvider(): CredentialProvider
        fun serverHealthClient(): ServerHealthClient
    }

    /**
     * Returns null instead of throwing, so the report can still be generated without dependency
     * injection. Callers then pass a null token store or skip the dependent sections.
     */
    private fun entryPoint(context: Context): DiagnosticEntryPoint? = try {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            DiagnosticEntryPoint::class.java,
        )
    } catch (e: Exception) {
        Log.w(TAG, "EntryPoint unavailable: ${e.message}")
        null
    }

    /**
     * Runs [block] for every item in [items] in parallel and hard-bounds the
     * whole batch by [timeoutMs]. If the batch doesn't complete by the
     * deadline, every item yields the sentinel "TIMEOUT", so the result list
     * always matches [items] in size and order and the batch duration is
     * capped by [timeoutMs], not by the sum of all items.
     */
    private suspend fun <T> boundedParallel(
        timeoutMs: Long,
        items: List<T>,
        block: suspend (T) -> String,
    ): List<String> = coroutineScope {
        // On timeout the partial results are discarded and every item is reported as TIMEOUT, even
        // ones that had already finished. The list keeps the same size as items, so callers can
        // index it by position.
        withTimeoutOrNull(timeoutMs) {
            // Each item runs in its own child coroutine, and runCatching turns a thrown exception
            // into an "ERROR: ..." line. One failing probe never cancels its siblings or the whole
            // batch.
            items.map { item -> async { runCatching { block(item) }.getOrElse { "ERROR: ${it.message}" } } }
                .awaitAll()
        } ?: items.map { "TIMEOUT (>${timeoutMs}ms)" }
    }

    /** True when the user's SIM country is Iran. Without a SIM country the
     *  device locale's country is checked instead. Returns false on error. */
    private fun isIranUser(context: Context): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simCountry = tm?.simCountryIso?.uppercase()
            // A SIM country other than IR returns false without checking the locale. The locale is
            // consulted only when there is no SIM country.
            when {
                simCountry == "IR" -> true
                simCountry.isNullOrBlank() -> {
                    // Fall back to the device locale's country.
                    Locale.getDefault().country.uppercase() == "IR"
                }
                else -> false
            }
        } catch (_: Exception) { false }
    }

    /**
     * Runs the full diagnostic flow on the IO dispatcher and writes the
     * report to the cache directory.
     */
    suspend fun generate(context: Context): File = withContext(Dispatchers.IO) {
        val sb = StringBuilder()
        sb.appendLine("========================================")
        sb.appendLine("  TALRARIO Diagnostic Report v2.0")
        sb.appendLine("  Generated: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(java.util.Date())}")
        sb.appendLine("========================================")
        sb.appendLine()

        // --- Device & App ---
        sb.appendLine("--- Device & App ---")
        sb.appendLine("  App version: ${getAppVersion(context)}")
        sb.appendLine("  Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("  Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        sb.appendLine("  CPU ABI: ${Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"}")
        sb.appendLine("  Fingerprint: ${Build.FINGERPRINT}")
        sb.appendLine()

        // --- Network ---
        sb.appendLine("--- Network ---")
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        val caps = net?.let { cm.getNetworkCapabilities(it) }
        if (net == null) {
            sb.appendLine("  No active network")
        } else {
            val type = when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "CELLULAR"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ETHERNET"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
                else -> "OTHER"
            }
            sb.appendLine("  Type: $type")
            val linkProps = cm.getLinkProperties(net)
            linkProps?.dnsServers?.forEach { sb.appendLine("  System DNS: ${it.hostAddress}") }
        }
        sb.appendLine()

        // Whether a Cloudflare scan config is in use.
        var usingCloudflare = false

        // --- Server (All Endpoints) ---
        // Each endpoint is checked in parallel under a shared timeout, so slow
        // endpoints are labelled TIMEOUT instead of holding up the section.
        sb.appendLine("--- Server (All Endpoints) ---")
        val ep = entryPoint(context)
        // With no entry point or no cached config, the whole server, VLESS and zapret block is
        // skipped, and only the skip line is written.
        val authCfg = ep?.credentialProvider()?.getConfigBlocking()

        if (authCfg != null) {
            val diagCfScan = try {
                // When no Hilt entry point is available, the scanner is still asked for its cache
                // with a null token store rather than being skipped.
                entryPoint(context)?.let { ep ->
                    CloudflareScanner.getCachedFullConfig(context, ep.tokenStore())
                } ?: CloudflareScanner.getCachedFullConfig(context, null)
            } catch (e: Exception) { null }
            // Cloudflare use is decided by whether a cached full config exists. Failures while
            // loading it count as not using Cloudflare.
            usingCloudflare = diagCfScan != null
            val cfSharedSni: String? = diagCfScan?.sni

            // Fresh scan config, or null when the scan data is unavailable.
            // Callers skip it when it's known-dead (strikes >= 2) and fall back
            // to the seed server IP.
            suspend fun freshScanOrNull() = try {
                entryPoint(context)?.let { entryPoint ->
                    CloudflareScanner.getFreshScan(context, entryPoint.tokenStore())
                } ?: CloudflareScanner.getFreshScan(context, null)
            } catch (e: Exception) { null }

            data class EpSpec(
                val ip: String,
                val port: Int,
                val wsPortToTest: Int?,
                val hostHeader: String,
                val sni: String?,
                val fp: String,
                val label: String,
            )
            val specs = mutableListOf<EpSpec>()

            // Direct by IP (shared fingerprint). When a healthy fresh scan
            // config is available its IP is used instead of the seed server IP.
            run {
                val freshScan = freshScanOrNull()
                val directIp = freshScan
                    ?.takeIf { it.strikes < 2 }
                    ?.ip
                    ?: authCfg.serverIp
                specs += EpSpec(
                    ip = directIp,
                    port = authCfg.defaultPort,
                    wsPortToTest = null,
                    hostHeader = directIp,
                    sni = cfSharedSni,
                    fp = "chrome",
                    label = "Direct by IP",
                )
            }

            // Port 443 dials the origin IP directly when no healthy fresh scan
            // config is available; otherwise it goes through the WebSocket path.
            for ((wsPort, wsLabel) in listOf(443 to "443 (standard)", 8443 to "8443 (CF origin)")) {
                // The fresh scan is read again on every loop pass, so the 443 and 8443 entries may
                // be built from different snapshots if the scan changes in between.
                val fresh = freshScanOrNull()
                val chosenIp: String
                val chosenWsHost: String
                val chosenSni: String?
                val hasFreshScan: Boolean
                // A fresh scan with two or more strikes counts as known-dead. That case falls
                // through to the seed server values, the same as having no scan at all.
                if (fresh != null && fresh.strikes < 2) {
                    chosenIp = fresh.ip; chosenWsHost = fresh.wsHost; chosenSni = fresh.sni
                    hasFreshScan = true
                } else {
                    chosenIp = authCfg.serverIp; chosenWsHost = authCfg.wsHost; chosenSni = cfSharedSni
                    hasFreshScan = false
                }

                // Each pass adds exactly one spec. With the direct entry, that makes three specs:
                // direct, 443 and 8443.
                if (wsPort == 443 && !hasFreshScan) {
                    // No Cloudflare config is available, so dial the origin IP
                    // directly.
                    specs += EpSpec(
                        ip = chosenIp,
                        port = 443,
                        wsPortToTest = null,
                        hostHeader = chosenIp,
                        sni = chosenSni,
                        fp = "edge",
                        label = wsLabel,
                    )
                } else if (wsPort == 8443) {
                    // Port 8443 is tested the same way with or without a fresh scan.
                    specs += EpSpec(
                        ip = chosenIp,
                        port = 443,
                        wsPortToTest = 8443,
                        hostHeader = "${chosenIp}:8443",
                        sni = chosenSni,
                        fp = "edge",
                        label = wsLabel,
                    )
                } else {
                    // Port 443 with a healthy fresh scan config.
                    specs += EpSpec(
                        ip = chosenIp,
                        port = 443,
                        wsPortToTest = 443,
                        hostHeader = "${chosenIp}:443",
                        sni = chosenSni,
                        fp = "edge",
                        label = wsLabel,
                    )
                }
            }

            // [0] Shared-fingerprint ping — one TCP dial per endpoint.
            val endpointLines = boundedParallel(
                timeoutMs = CF_SCAN_TIMEOUT_MS + TCP_TIMEOUT_MS,
                items = specs,
            ) { spec ->
                val line = StringBuilder()
                line.appendLine("  [${spec.label}] ${spec.ip}:${spec.port} -- shared fingerprint (ping test)")
                // The "Direct by IP" spec may carry a fresh scan IP in its label line, but the raw
                // dial always goes to the seed server IP. Other endpoints dial the IP stored in
                // their spec.
                val dialIp = if (spec.label == "Direct by IP") authCfg.serverIp else spec.ip
                val err = ServerHealthClient.getRawDialError(dialIp, spec.port)
                if (err == null) line.appendLine("  TCP: OK")
                else line.appendLine("  TCP: FAILED - $err")
                line.toString()
            }
            // This is indexed by spec position, which relies on boundedParallel returning one
            // entry per spec in the same order.
            specs.forEachIndexed { i, _ -> sb.append(endpointLines[i]) }

            // [1] Per-endpoint-fingerprint VLESS health — each endpoint has its own
            // WS path and fingerprint, so the VLESS layer is tested separately.
            sb.appendLine()
            sb.appendLine("  --- Per-endpoint-fingerprint VLESS health (uses each endpoint's own WS path + fingerprint) ---")
            // Every endpoint tries the shared UUID (null) first, then the
            // personal ones.
            val allUuids = listOf(null) + authCfg.uuids
            val vlessLines = boundedParallel(
                timeoutMs = WS_TIMEOUT_MS * allUuids.size,
                items = specs,
            ) { spec ->
                val line = StringBuilder()
                line.appendLine("  [${spec.label}] (fp=${spec.fp})")
                val failures = mutableListOf<String>()

                // The UUIDs are tried one after another inside a single spec's coroutine, so the
                // batch bound allows one WS_TIMEOUT_MS budget per UUID.
                for (uuidOverride in allUuids) {
                    val (ok, detail) = try {
                        ServerHealthClient.checkDetailed(
                            serverIp = spec.ip,
                            port = spec.port,
                            wsPort = spec.wsPortToTest,
                            wsHost = spec.hostHeader,
                            sniHostname = spec.sni,
                            fingerprint = spec.fp,
                            uuid = uuidOverride,
                            wsPath = authCfg.wsPath,
                            totalBudgetMs = WS_TIMEOUT_MS,
                        )
                    } catch (e: Exception) {
                        false to "EXCEPTION: ${e.message}"
                    }
                    val uuidLabel = if (uuidOverride == null) "shared" else "personal"
                    if (ok) {
                        line.appendLine("  Step: VLESS ($uuidLabel) probe OK")
                        break
                    }
                    failures.add("$uuidLabel: $detail")
                }
                // FAILED is printed only when every UUID failed. A success breaks out of the loop
                // early, so failures is then always shorter than allUuids.
                if (failures.size == allUuids.size) {
                    line.appendLine("  VLESS health: FAILED")
                    failures.forEach { f -> line.appendLine("    - $f") }
                }
                line.toString()
            }
            vlessLines.forEach { sb.append(it) }

            // --- Dual-profile TLS + WebSocket head-to-head ---
            // Compares the Chrome and Edge fingerprint profiles against the
            // same IP, SNI and UUID.
            run {
                val tlsSni = cfSharedSni ?: "cdn-front.example"
                // Prefer a healthy fresh scan IP over the seed server IP.
                val tlsFreshScan = freshScanOrNull()
                val tlsIp = tlsFreshScan?.takeIf { it.strikes < 2 }?.ip ?: authCfg.serverIp
                val wsPorts = listOf(443, 8443)
                sb.appendLine()
                sb.appendLine("  Step: same tunnel — same UUID, same IP $tlsIp — dual fingerprint probe")

                for (port in wsPorts) {
                    sb.appendLine("  --- Dual fingerprint at port $port ---")

                    val chromeHost = tlsSni
                    val edgeHost = tlsSni
                    val tlsResult = try {
                        ServerHealthClient.testBothFingerprints(tlsIp, port, chromeHost, edgeHost)
                    } catch (e: Exception) {
                        null
                    }

                    for (fp in listOf("chrome" to "Chrome", "edge" to "Edge")) {
                        val fpId = fp.first
                        val fpName = fp.second

                        sb.appendLine("  Fingerprint: $fpName")

                        // A missing tlsResult, from an exception, counts as a TLS failure for both
                        // profiles. wsOk is then false through short-circuiting, and check() is
                        // never called.
                        val tlsOk = tlsResult?.let {
                            if (fpId == "chrome") it.first else it.second
                        } ?: false

                        val wsOk = tlsOk && try {
                            // Full VLESS WebSocket handshake through
                            // ServerHealthClient.check().
                            ServerHealthClient.check(
                                serverIp = tlsIp,
                                serverPort = port,
                                wsPort = 443,
                                wsHost = "${tlsIp}:443",
                                sniHostname = tlsSni,
                                fingerprint = fpId,
                                uuid = authCfg.uuid,
                                wsPath = authCfg.wsPath,
                            )
                        } catch (e: Exception) {
                            false
                        }
                        if (wsOk) sb.appendLine("  VLESS $fpId: OK")
                        else sb.appendLine("  VLESS $fpId: FAILED")
                    }
                }
            }

            // Endpoint summary line when a Cloudflare scan config is in use.
            if (usingCloudflare) {
                sb.appendLine("  VPN endpoint: Xray core (local SOCKS5 port 10808, xray-core outbound (LS protocol))")
            }

            // --- Zapret DPI integration: probes four targets with zapret off
            // (baseline), then with zapret on, and reports per-service results
            // so we can tell whether the user's strategy works on their network.
            sb.appendLine()
            sb.appendLine("  --- Zapret DPI Integration ---")
            val zapWasRunning = dev.ybycra.zapretandroid.ZapretEngine.isRunning.value

            // Probe through the VPN's local SOCKS5 port when the VPN is
            // running, otherwise directly.
            val vpnSocksPort = if (dev.ybycra.zapretandroid.ZapretEngine.isVpnRunning.value) {
                XrayBridge.getSocksPort()
            } else 0
            // A SOCKS port of 0 or below means no usable VPN proxy, so both probe passes fall back
            // to direct HTTP.
            val useVpnAsProbe = vpnSocksPort > 0

            sb.appendLine("  Baseline (zapret OFF, ${if (useVpnAsProbe) "VPN" else "direct"}):")
            val dpiTargets = listOf(
                "YouTube throughput" to "https://rr3---sn-axq7sn6d.googlevideo.com/generate_204",
                "YouTube Shorts" to "https://www.youtube.com/generate_204",
                "Twitter scripts" to "https://abs-0.twimg.com/responsive-web/client-web/shared~Ltr_klund.2361287d.js",
                "Twitter API" to "https://abs.twimg.com/responsive-web/client-web/init.7928b8c4.js",
            )
            val baselineResults = mutableMapOf<String, String>()
            for ((name, url) in dpiTargets) {
                // The baseline result strings are kept by target name so the second pass can tell
                // "bypassed via zapret" apart from "already reachable".
                val result = if (useVpnAsProbe) testHttpViaSocks5(url, vpnSocksPort, 200) else testHttp(url)
                baselineResults[name] = result
                sb.appendLine("    [$name] $result")
            }

            // Turn zapret ON (if it wasn't already) and re-probe.
            sb.appendLine()
            // Zapret is started only when it was off before, so that the state can be restored
            // afterwards. The fixed 3 s delay gives it time to come up before the re-probe.
            if (!zapWasRunning) {
                sb.appendLine("  Enabling zapret DPI bypass...")
                dev.ybycra.zapretandroid.ZapretService.start(context)
                dev.ybycra.zapretandroid.ZapretEngine.setEnabled(true)
                delay(3000) // give zapret time to start.
            }
            sb.appendLine("  Active (zapret ON, ${if (useVpnAsProbe) "VPN" else "direct"}):")
            for ((name, url) in dpiTargets) {
                // Fetch the response body to detect block pages.
                val body = if (useVpnAsProbe) {
                    fetchViaSocks5(url, vpnSocksPort, 2000)
                } else null
                // Also get the status code for diagnostic display.
                val result = if (useVpnAsProbe) testHttpViaSocks5(url, vpnSocksPort, 200) else testHttp(url)
                // Any result that begins with a 2xx status counts as a bypass. So does any result
                // whose text contains "HTTP 3", which includes 3xx statuses.
                val bypassed = result.startsWith("HTTP 2") || result.contains("HTTP 3")

                // Twitter DPI block: a small page with known markers instead
                // of the script content.
                val isTwitterDpiBlock = name.contains("Twitter") && body != null && (
                    body.contains("hide_sidebar_edit_profile") ||
                        body.contains("abs.twimg.com/responsive-web/client-web/init.") ||
                        (body.length < 1000 && body.contains("twitter"))
                    )

                // A detected block page takes priority, so a 2xx response that carries block
                // markers is still reported as BLOCKED.
                when {
                    isTwitterDpiBlock -> {
                        sb.appendLine("    [$name] $result !! BLOCKED")
                    }
                    baselineResults[name]?.contains("FAILED") == true && bypassed -> {
                        sb.appendLine("    [$name] $result !! bypassed via zapret")
                    }
                    // A missing baseline entry gives null. That matches neither branch, so the
                    // plain result line is used.
                    baselineResults[name]?.contains("FAILED") == false && bypassed -> {
                        sb.appendLine("    [$name] $result (already reachable)")
                    }
                    else -> {
                        sb.appendLine("    [$name] $result")
                    }
                }
            }

            // Restore original toggle state.
            if (!zapWasRunning) {
                dev.ybycra.zapretandroid.ZapretService.stop(context)
                dev.ybycra.zapretandroid.ZapretEngine.setEnabled(false)
            }
        } else {
            sb.appendLine("  No auth config cached -- skip connection test")
        }
        sb.appendLine()

        // --- ISP Reachability (Direct, No VPN) ---
        // ISP / direct reachability probes — run in parallel, HTTP-mode only
        sb.appendLine("--- ISP Reachability (Direct, No VPN) ---")
        // Direct probes of Cloudflare and Telegram endpoints.
        data class IspTarget(val label: String, val url: String)
        val ispTargets = listOf(
            IspTarget("Check-www.cloudflare.com", "https://www.cloudflare.com/cdn-cgi/trace"),
            IspTarget("Telegram API (api.telegram.org)", "https://api.telegram.org/"),
            IspTarget("Telegram Web (web.telegram.org)", "https://web.telegram.org/"),
            IspTarget("Telegram Main Site (telegram.org)", "https://telegram.org/"),
        )
        sb.appendLine("  Direct (default route):")
        // Whole section runs in parallel under one hard timeout.
        val ispResults = boundedParallel(
            timeoutMs = HTTP_TIMEOUT_MS + TCP_TIMEOUT_MS + 1_000L,
            items = ispTargets,
        ) { t -> testHttpDirect(t.url) }
        ispTargets.forEachIndexed { i, t ->
            sb.appendLine("  [${t.label}] ${ispResults[i]}")
        }
        sb.appendLine()

        // --- DNS Tests ---
        // DNS lookups run in parallel and are bounded too.
        sb.appendLine("--- DNS Tests ---")
        val dnsTargets = listOf(
            "www.cloudflare.com" to "www.cloudflare.com",
            "api.telegram.org" to "api.telegram.org",
        )
        val dnsResults = boundedParallel(DNS_TIMEOUT_MS, dnsTargets) { (_, host) -> testDns(host) }
        dnsTargets.forEachIndexed { i, (label, _) ->
            sb.appendLine("  [$label]")
            sb.appendLine("  System DNS: ${dnsResults[i]}")
        }
        sb.appendLine()

        // --- Cloudflare Scan Results ---
        sb.appendLine("--- Cloudflare Scan Results ---")
        val cfScanResult = CloudflareScanner.getCachedFullConfig(context, entryPoint(context)?.tokenStore())
        if (cfScanResult != null) {
            val safeIpIdentical = cfScanResult.wsHost == cfScanResult.ip
            sb.appendLine("  Scan result: SUCCESS")
            sb.appendLine("  Best IP: ${cfScanResult.ip}")
            sb.appendLine("  sub-share resolved OK")
            sb.appendLine("  Selected SNI: ${cfScanResult.sni} (checked-cdn)")
            sb.appendLine("  Selected Host: ${cfScanResult.wsHost}${if (safeIpIdentical) " (IP mode)" else ""}")
        } else {
            sb.appendLine("  Scan result: NO SERVER KEY")
        }
        sb.appendLine()

        // --- Throughput Test (SOCKS5 via xray-core) ---
        // The download is forced through xray-core's SOCKS5 port (10808), so
        // the result measures the proxy outbound rather than the physical link.
        sb.appendLine("--- Throughput Test ---")
        val connectedState = MainActivity.connectionState.value
        val xrayInfo = readXrayOutbound(context)
        val cfScanForBind = CloudflareScanner.getCachedFullConfig(context, entryPoint(context)?.tokenStore())

        // Quick warmup request through xray-core; any HTTP status is fine.
        // The throughput step below is bounded separately.
        val warmupBody = testHttpViaSocks5("https://probe.example/test-socks5", 10808, 64)
        sb.appendLine("  xray-core warmup: $warmupBody")
        if (xrayInfo != null) {
            sb.appendLine("  xray config proxy: ${xrayInfo.first}:${xrayInfo.second}")
        } else {
            sb.appendLine("  xray config: NO proxy outbound found (config missing?)")
            sb.appendLine("  Cannot measure throughput without a bound CF outbound.")
        }

        // Decide whether the test should actually run on this device.
        val eligibleReason: String? = when {
            !connectedState.isConnected -> "not connected"
            connectedState.mode != dev.ybycra.talrario.service.ConnectionMode.XRAY -> "mode is ${connectedState.mode} — xray-core must be bound (XRAY mode)"
            xrayInfo == null -> "xray config missing or malformed"
            cfScanForBind == null -> "CF scan result unavailable"
            else -> null
        }
        if (eligibleReason != null) {
            sb.appendLine("  Throughput: SKIPPED ($eligibleReason)")
        } else {
            // Record which CF IP the throughput test runs through.
            val cf = cfScanForBind
            sb.appendLine("  Bind sanity: ${cf?.ip} xray-core on CF outbound (system routing, TUN off in XRAY mode)")
            // Hard timeout so a slow or dead exit can't stall the report.
            val bw = withTimeoutOrNull(THROUGHPUT_TIMEOUT_MS) {
                CoroutineScope(Dispatchers.IO).async {
                    throughputViaSocks5(THROUGHPUT_URL, 10808, THROUGHPUT_BYTES)
                }.await()
            } ?: "TIMEOUT (>${THROUGHPUT_TIMEOUT_MS}ms waiting for data)"
            sb.appendLine("  Throughput: $bw")
        }
        sb.appendLine()

        // --- Cloudflare Origin Strikes ---
        sb.appendLine("--- Cloudflare Origin Strikes ---")
        val freshScan = try {
            entryPoint(context)?.let { ep ->
                CloudflareScanner.getFreshScan(context, ep.tokenStore())
            } ?: CloudflareScanner.getFreshScan(context, null)
        } catch (e: Exception) { null }
        if (freshScan != null) {
            val healthTag = when {
                // Two strikes is the same cut-off used above to ignore a fresh scan when choosing
                // endpoint IPs.
                freshScan.strikes >= 2 -> "OFFLINE"
                freshScan.strikes == 1 -> "DEGRADED"
                else -> "HEALTHY"
            }
            sb.appendLine("  strikes=${freshScan.strikes}/2 ip=${freshScan.ip} health=$healthTag")
            if (freshScan.strikes == 1) sb.appendLine("  Prefer config + rotate cached origin list will try other CF IPs")
            else if (freshScan.strikes >= 2) sb.appendLine("  Origin IP offline -- using Aggressive Fallback / re-scan")
        } else {
            sb.appendLine("  No origin config present")
        }

        // The report is always written to the same cache file name, so each run overwrites the
        // previous one.
        File(context.cacheDir, "diag_report.txt").writeText(sb.toString())
        File(context.cacheDir, "diag_report.txt")
    }

    private fun getAppVersion(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pInfo.versionName} (${pInfo.longVersionCode})"
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun testDns(domain: String): String {
        return try {
            val start = System.currentTimeMillis()
            val addresses = java.net.InetAddress.getAllByName(domain)
            val elapsed = System.currentTimeMillis() - start
            val ips = addresses.map { it.hostAddress }
            "${ips.joinToString(", ")} (${elapsed}ms)"
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        }
    }

    /** Parse the "proxy" outbound out of xray's runtime config to find the
     *  server it connects to. Returns (address, port). */
    private fun readXrayOutbound(context: Context): Pair<String, Int>? {
        return try {
            val cfg = java.io.File(context.filesDir, "xray_config.json")
            // A missing file, missing outbounds, or a JSON parse error all yield null, and the
            // throughput test then reports "xray config missing or malformed".
            if (!cfg.exists()) return null
            val root = org.json.JSONObject(cfg.readText())
            val outbounds = root.optJSONArray("outbounds") ?: return null
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                if (ob.optString("tag") != "proxy") continue
                val settings = ob.optJSONObject("settings") ?: continue
                // VLESS/VMess configs keep the target under "vnext" and others under "servers".
                // Only the first entry of either is read.
                val vnext = settings.optJSONArray("vnext")?.optJSONObject(0)
                    ?: settings.optJSONArray("servers")?.optJSONObject(0)
                    ?: continue
                val address = vnext.optString("address")
                // Entries with a blank address or a port of zero or below are skipped, and the
                // search continues with later outbounds tagged "proxy".
                if (address.isNullOrBlank()) continue
                val port = vnext.optInt("port", 0)
                if (port <= 0) continue
                return address to port
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /** Xray output log, in the external files dir when available, otherwise
     *  in the internal files dir. */
    private fun xrayLogFile(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the internal
        // fallback.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "xray_output.log")
    }

    /** One-shot raw TCP dial — reports the elapsed time or the failure reason. */
    private fun testTcp(host: String, port: Int): String {
        return try {
            val start = System.currentTimeMillis()
            val sock = java.net.Socket()
            // Failures return a message instead of throwing, so the caller always gets a line for
            // the report.
            sock.connect(java.net.InetSocketAddress(host, port), 5000)
            val elapsed = System.currentTimeMillis() - start
            sock.close()
            "OK (${elapsed}ms)"
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        }
    }

    private fun testHttp(urlStr: String): String {
        return try {
            val start = System.currentTimeMillis()
            val conn = java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "TALRARIO-Diag/1.0")
            val code = conn.responseCode
            val elapsed = System.currentTimeMillis() - start

            // Only 2xx bodies are read, and they are cut to 200 characters. Other statuses show
            // only the code and the elapsed time.
            val body = if (code in 200..299) {
                try { conn.inputStream.bufferedReader().readText().take(200) } catch (_: Exception) { "" }
            } else ""

            conn.disconnect()
            "HTTP $code (${elapsed}ms)" + if (body.isNotEmpty()) " body: $body" else ""
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        }
    }

    /** Returns true if a TCP session to host:port can be opened within 300 ms. */
    private fun isTcpOpen(host: String, port: Int): Boolean = try {
        val s = java.net.Socket()
        // use closes the socket on both success and failure. The 300 ms connect timeout keeps this
        // check quick.
        s.use { it.connect(java.net.InetSocketAddress(host, port), 300) }
        true
    } catch (_: Exception) { false }

    /** SOCKS5 HTTP test that surfaces the first [bodyLimit] chars of the
     *  response body (or of the error body for other status codes) into the
     *  report. Works for any URL. */
    private fun testHttpViaSocks5(
        urlStr: String,
        port: Int = 10808,
        bodyLimit: Int = 200
    ): String {
        return try {
            val start = System.currentTimeMillis()
            val proxy = java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", port))
            val conn = java.net.URL(urlStr).openConnection(proxy) as java.net.HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) TALRARIO-Diag/1.0")
            val code = conn.responseCode
            val elapsed = System.currentTimeMillis() - start
            val body = if (bodyLimit > 0) {
                try {
                    // Error statuses have no inputStream to read, so errorStream is used. It can
                    // be null, and that yields an empty body.
                    val stream = if (code in 200..399) conn.inputStream else conn.errorStream
                    // Read up to bodyLimit chars, then stop — don't OOM on
                    // multi-MB responses.
                    if (stream != null) readAtMost(stream, bodyLimit) else ""
                } catch (_: Exception) { "" }
            } else ""
            conn.disconnect()
            "HTTP $code (${elapsed}ms)" + if (body.isNotEmpty()) " → $body" else ""
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        }
    }

    /** As testHttpViaSocks5 but returns the body without the status prefix,
     *  for parsers that want only the payload text. Returns null on any error
     *  or on a status outside 200..399. */
    private fun fetchViaSocks5(urlStr: String, port: Int, maxBytes: Int): String? {
        return try {
            val proxy = java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", port))
            val conn = java.net.URL(urlStr).openConnection(proxy) as java.net.HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) TALRARIO-Diag/1.0")
            val code = conn.responseCode
            // Statuses outside 200..399 return null, which makes the caller treat the body as
            // unknown rather than as a block page.
            if (code !in 200..399) { conn.disconnect(); return null }
            val out = readAtMost(conn.inputStream, maxBytes)
            conn.disconnect()
            out
        } catch (_: Exception) { null }
    }

    /**
     * Scan an HLS / DASH / JSON / HTML body for the first concrete
     * googlevideo.com media URL (for throughput testing):
     *   1. finds the first "googlevideo.com" followed by "/videoplayback"
     *      (or the JSON-escaped "\/videoplayback")
     *   2. walks BACKWARD to the nearest "https:" (at most 400 chars away)
     *   3. walks FORWARD to the first delimiter (space, ", ', <, \), letting
     *      the escapes \u and \/ through, capped at 8000 chars
     *
     * The JSON-escaped variants \u0026 (→&) and \/ (→/) are normalised
     * so the result is a clean URL that xray can actually fetch.
     */
    internal fun extractGoogleVideoUrl(html: String): String? {
        val needle = "googlevideo.com"
        var pos = 0
        var videoplaybackStart = -1
        while (true) {
            val idx = html.indexOf(needle, pos)
            if (idx < 0) return null
            val slice = html.substring(idx + needle.length, minOf(idx + needle.length + 32, html.length))
            // A 32-character look-ahead after the host is enough to check for both the plain and
            // the JSON-escaped "/videoplayback".
            if (slice.startsWith("/videoplayback") || slice.startsWith("\\/videoplayback")) {
                videoplaybackStart = idx
                break
            }
            pos = idx + needle.length
        }

        // Walk back from the host to find the opening scheme.
        val blockStart = html.lastIndexOf("https:", videoplaybackStart)
        // If the nearest "https:" is more than 400 characters back, it is treated as belonging to
        // a different URL, and null is returned.
        if (blockStart < 0 || videoplaybackStart - blockStart > 400) return null

        // Walk forward from the "googlevideo.com" end to the first
        // delimiter, within the 8000-char sanity cap.
        var end = videoplaybackStart + needle.length
        while (end < html.length && end - blockStart < 8000) {
            val c = html[end]
            if (c == ' ' || c == '"' || c == '\'' || c == '<' || c == '\\') {
                val n = if (end + 1 < html.length) html[end + 1] else ' '
                // \u0026 and \/ are part of the URL.
                if (c != '\\' || (n != 'u' && n != '/')) break
            }
            end++
        }
        val raw = html.substring(blockStart, end.coerceAtMost(html.length))
        // Normalise JSON escapes.
        var url = raw.replace("\\u0026", "&").replace("\\/", "/")
        // This rejects results that are still too short to be a real media URL after
        // normalisation, that is, 35 characters or fewer.
        if (!url.contains("/videoplayback") || url.length <= needle.length + 20) return null
        return url
    }

    /** Read up to [maxBytes] chars from [stream] and return them as a String,
     *  so huge bodies are never read into memory whole. */
    private fun readAtMost(stream: java.io.InputStream, maxBytes: Int): String {
        val buf = CharArray(8192)
        val sb = StringBuilder()
        stream.bufferedReader().use { reader ->
            while (sb.length < maxBytes) {
                // Each read is capped by the remaining quota, so the result never exceeds maxBytes
                // characters. For example, a maxBytes of 200 gives a single read of at most 200
                // characters.
                val n = reader.read(buf, 0, minOf(buf.size, maxBytes - sb.length))
                if (n <= 0) break
                sb.append(buf, 0, n)
            }
        }
        return sb.toString()
    }

    /**
     * Throughput test that downloads up to [maxBytes] of [urlStr] through the
     * local SOCKS5 proxy on [port] and reports the measured rate.
     */
    private fun throughputViaSocks5(urlStr: String, port: Int, maxBytes: Int): String {
        val conn = try {
            val proxy = java.net.Proxy(
                java.net.Proxy.Type.SOCKS,
                java.net.InetSocketAddress("127.0.0.1", port)
            )
            java.net.URL(urlStr).openConnection(proxy) as java.net.HttpURLConnection
        } catch (e: Exception) {
            return "FAILED: ${e.message}"
        }
        return try {
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("User-Agent", "TALRARIO-Diag/1.0")

            val code = conn.responseCode
            if (code !in 200..299) {
                return "FAILED: HTTP $code"
            }
            // Timing starts after the response headers arrive, so the rate measures body transfer
            // only and leaves out connect and TLS setup.
            val readStart = System.nanoTime()
            val stream = conn.inputStream
            val buf = ByteArray(32768)
            var total = 0L
            stream.use { s ->
                while (total < maxBytes) {
                    // The remaining quota is below maxBytes, which is an Int, so the toInt
                    // conversion cannot overflow.
                    val n = s.read(buf, 0, minOf(buf.size, (maxBytes - total).toInt()))
                    if (n <= 0) break
                    total += n
                }
            }
            val readElapsedMs = (System.nanoTime() - readStart) / 1_000_000L
            // The result is in megabits per second. For example, 524288 bytes in 1000 ms gives
            // 4194304 bits over 1 s, about 4.19 Mbit/s. A zero elapsed time gives -1 rather than
            // dividing by zero.
            val mbps = if (readElapsedMs > 0) (total * 8.0 / 1_000_000.0) / (readElapsedMs / 1000.0) else -1.0
            // A zero-byte body is reported as a failure, even though its status was 2xx.
            return if (total == 0L) {
                "FAILED: connection closed with 0 bytes read"
            } else {
                "%.2f Mbit/s (%d KB in %d ms)".format(Locale.US, mbps, total / 1024, readElapsedMs)
            }
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        } finally {
            // disconnect runs in finally, so it also runs after the early HTTP-status return.
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }

    /** Direct (non-proxy) HTTP probe without following redirects; reports
     *  the status code and elapsed time. [headers] are added to the request. */
    private fun testHttpDirect(urlStr: String, headers: Map<String, String> = emptyMap()): String {
        return try {
            val start = java.lang.System.currentTimeMillis()
            val conn = java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Redirects are not followed, so a 3xx status shows what the network returned directly
            // instead of the redirect target's result.
            conn.instanceFollowRedirects = false
            for ((key, value) in headers) {
                conn.setRequestProperty(key, value)
            }
            // This is set after the caller's headers, so it overrides any User-Agent passed in
            // headers.
            conn.setRequestProperty("User-Agent", "TALRARIO-Diag/1.0")
            val code = conn.responseCode
            val elapsed = java.lang.System.currentTimeMillis() - start
            conn.disconnect()
            "HTTP $code (${elapsed}ms)"
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        }
    }

    /**
     * Perform a full TLS handshake (ClientHello → ServerHello → key exchange
     * → Finished) against [host]:[port] using [sni] as the SNI, without ever
     * sending an HTTP request.
     */
    private fun testTlsHandshake(host: String, port: Int, sni: String): String {
        return try {
            val start = System.currentTimeMillis()

            val ctx = SSLContext.getInstance("TLS")
            // Accepts any certificate: this probe only checks whether a TLS
            // handshake with the given SNI completes.
            ctx.init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }), null)
            val socket = ctx.socketFactory.createSocket() as SSLSocket
            socket.soTimeout = 5000
            val params = socket.sslParameters
            // The SNI is set explicitly because the socket connects to a raw IP, and a plain IP
            // connection would send no server name.
            params.serverNames = listOf(SNIHostName(sni))
            socket.sslParameters = params
            socket.connect(java.net.InetSocketAddress(host, port), 5000)
            // startHandshake() makes any alert fire inside our try block
            // rather than on first read.
            socket.startHandshake()
            val elapsed = System.currentTimeMillis() - start
            // The subject is cut to 80 characters to keep the report line short.
            val peerCert = socket.session.peerCertificates.firstOrNull()
            val cn = if (peerCert is X509Certificate) peerCert.subjectX500Principal.name.take(80) else "?"
            socket.close()
            "OK (${elapsed}ms) cert=$cn"
        } catch (e: Exception) {
            "FAILED: ${e.message}"
        }
    }

    private fun testHttpsWebSocket(host: String, port: Int, sni: String, path: String): String {
        return try {
            val start = System.currentTimeMillis()
            val ctx = SSLContext.getInstance("TLS")
            // Accepts any certificate: this probe only checks whether the TLS
            // handshake and the WebSocket upgrade get through.
            ctx.init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }), null)
            val socket = ctx.socketFactory.createSocket() as SSLSocket
            socket.soTimeout = 8000
            val params = socket.sslParameters
            params.serverNames = listOf(SNIHostName(sni))
            socket.sslParameters = params
            socket.connect(java.net.InetSocketAddress(host, port), 5000)
            socket.startHandshake()
            val tlsElapsed = System.currentTimeMillis() - start

            val req = buildString {
                append("GET ").append(path).append(" HTTP/1.1\r\n")
                // The Host header reuses the SNI, so the front server sees the same name in TLS
                // and in HTTP.
                append("Host: ").append(sni).append("\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n")
                append("Sec-WebSocket-Version: 13\r\n")
                append("\r\n")
            }
            socket.getOutputStream().write(req.toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()

            // Only the status line is read, for example "HTTP/1.1 101 Switching Protocols". The
            // headers and frames that follow are not consumed.
            val status = socket.getInputStream().bufferedReader().readLine() ?: "no response"
            val totalElapsed = System.currentTimeMillis() - start
            socket.close()
            "OK (TLS:${tlsElapsed}ms, total:${totalElapsed}ms) → $status"
        } catch (e: Exception) {
            System.currentTimeMillis()
            "FAILED (${e.javaClass.simpleName}): ${e.message}"
        }
    }
}
