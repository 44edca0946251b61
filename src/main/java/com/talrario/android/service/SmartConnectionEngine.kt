package com.talrario.android.service

import android.util.Log

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.FileLogger

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Smart Connection Engine — fallback strategy for TalraRio.
 *
 * Logic flow:
 *
 * Phase 0: Operator-aware protocol selection (AUTO server only)
 *   Ask the operator protocol priority hook for protocols ranked by the
 *   current carrier/ASN and try the top-ranked one on up to 2 servers.
 *   If that top protocol fails, fall through to Phase 1.
 *
 * Phase 1: Health-based ranking
 *   Try health check pairs (protocol @ server IP) in the order given.
 *
 * Phase 2: Availability-based (if Phase 1 fails)
 *   Use ProtocolAvailabilityMap to find working protocols for the server
 *
 * Phase 3: Other countries (fallback, AUTO server only)
 *   Try the remaining server codes
 *
 * Manual mode:
 *   User picks specific protocol → try every server for that protocol
 *   If no server exists for it → fall back to AUTO mode
 */
class SmartConnectionEngine(
    private val availabilityMap: ProtocolAvailabilityMap,
    /** Function to connect with a specific protocol+server. Returns true on success. */
    private val connectSingle: suspend (VpnConfig) -> Boolean,
    /** Check that data actually flows (not just "connected") through the given
     *  local SOCKS5 port. Returns true if data passes. */
    private val verifyTunnel: suspend (socks5Port: Int) -> Boolean,
    /** Get servers for a protocol and server code */
    private val getServers: suspend (VpnProtocol, String) -> List<VpnConfig>,
    /** Teardown of a tunnel that connected but carries no traffic
     *  (called on the verified, manual-protocol path). */
    private val teardownFailed: suspend (VpnProtocol) -> Unit = {},
    /** IP-based lookup — used by Phase 1 to build a config keyed on the
     *  health-check pair's serverIp. Returns an empty list when nothing is
     *  known for that IP. Defaults to an empty list. */
    private val getServersForIp: suspend (VpnProtocol, String) -> List<VpnConfig> = { _, _ -> emptyList() },
    /** Health check pairs for the selected server code */
    private val getWorkingPairs: (String) -> List<ServerHealthClient.WorkingPair> = { emptyList() },
    /** All server codes */
    private val getAllServerCodes: () -> List<String>,
    /** Phase 0 hook (AUTO mode): return protocols ranked best→worst for the
     *  current carrier/ASN. Used only when selectedServer == "auto". */
    private val getOperatorProtocolPriority: (suspend () -> List<VpnProtocol>)? = null,
    /** Is dvpn (device-wide) the active mode? Selects the longer settle delay
     *  before verification and is passed on to [verifyTunnelDvpn]. */
    private val isDvpnActive: () -> Boolean = { false },
    /** Post-connect data check for SOCKS5-port protocols, given the port and
     *  whether dvpn is active. Defaults to [verifyTunnel] on that port. */
    private val verifyTunnelDvpn: suspend (socks5Port: Int, dvpn: Boolean) -> Boolean = { port, _ -> verifyTunnel(port) },
    /** TCP reachability probe for host:port. */
    private val tcpProbe: (String, Int) -> Boolean = { host, port ->
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), TCP_PROBE_TIMEOUT_MS)
            socket.close()
            true
        } catch (e: Exception) {
            false
        }
    },
    /** Post-connect check for TrustTunnel, which has no SOCKS5 listener. */
    private val awaitTrustTunnelConnected: suspend () -> Boolean = { true },
    /** Called for every host the engine finds unreachable, with the number of
     *  probes used and whether every failure looked like a LOCAL error. */
    private val onUnreachable: ((host: String, port: Int, probes: Int, isLocal: Boolean) -> Unit)? = null
) {
    companion object {
        private const val TAG = "SmartConnectionEngine"
        private const val CONNECT_TIMEOUT_MS = 15_000L
        /** TCP probe timeout used by the default [tcpProbe] */
        private const val TCP_PROBE_TIMEOUT_MS = 2000
        /** A probe that fails faster than this is a LOCAL error (network in
         *  transition), not a server timeout. */
        private const val PROBE_LOCAL_FAIL_MS = 300L
        /** Pause before the next probe after a LOCAL failure on an EXPLICIT choice. */
        private const val LOCAL_RETRY_DELAY_MS = 250L
        /** Total probe attempts for an EXPLICIT choice. AUTO uses 1. */
        private const val EXPLICIT_CHOICE_PROBES = 2
        /** Wait before the extra re-probe on an EXPLICIT choice when every
         *  failure so far was LOCAL. */
        private const val LOCAL_SETTLE_RETRY_MS = 1_200L
    }

    /** Per-connect-run counters of LOCAL (transient network) vs REMOTE
     *  (server verdict) refusals — read by [localNetworkFailure] to tell
     *  whether every failure this run was network-induced. */
    private var runLocalRefusals = 0
    private var runRemoteRefusals = 0

    /** Monotonic clock in milliseconds. */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000L

    /**
     * Classified TCP probe. Returns (reachable, isLocal).
     *
     * A probe that fails in less than [PROBE_LOCAL_FAIL_MS] is classed as a
     * LOCAL "no route" error rather than a server timeout. AUTO probes once;
     * an EXPLICIT choice gets [EXPLICIT_CHOICE_PROBES] attempts, waiting
     * [LOCAL_RETRY_DELAY_MS] after a local failure, and if every failure was
     * local, one more probe after [LOCAL_SETTLE_RETRY_MS].
     */
    private suspend fun probeReachable(host: String, port: Int, explicitChoice: Boolean): Pair<Boolean, Boolean> {
        val attempts = if (explicitChoice) EXPLICIT_CHOICE_PROBES else 1
        var timedOutCount = 0
        var localCount = 0
        for (attempt in 1..attempts) {
            // Timed with the monotonic clock so a wall-clock change during the probe cannot turn a
            // timeout into a "fast" LOCAL failure or the reverse.
            val probeStartMs = nowMs()
            // Success returns at once with isLocal=false. Later attempts are skipped and nothing
            // is counted.
            if (tcpProbe(host, port)) return Pair(true, false)
            val tookMs = nowMs() - probeStartMs
            // Classification uses elapsed time only. A failure after 40ms counts as LOCAL (no
            // route, network switching), while one that takes about the full 2000ms probe timeout
            // counts as a real timeout from the server side.
            if (tookMs < PROBE_LOCAL_FAIL_MS) {
                localCount++
                android.util.Log.d(TAG, "Probe $attempt/$attempts to $host:$port failed in ${tookMs}ms — LOCAL error (network in transition?), not a server timeout")
                // The pause comes only between attempts, never after the last one. AUTO (one
                // attempt) never waits here.
                if (attempt < attempts) kotlinx.coroutines.delay(LOCAL_RETRY_DELAY_MS)
            } else {
                timedOutCount++
                if (attempt < attempts) android.util.Log.d(TAG, "Probe $attempt/$attempts to $host:$port timed out (${tookMs}ms) — retrying (explicit server choice)")
            }
        }
        // Settle retry ONLY for EXPLICIT choices whose failures were all local.
        if (timedOutCount == 0 && localCount > 0 && explicitChoice) {
            // Reached only when explicitChoice is set, no attempt timed out and at least one
            // failed fast. With two fast failures (say 20ms and 35ms) the host is probed a third
            // time after a 1.2s pause.
            kotlinx.coroutines.delay(LOCAL_SETTLE_RETRY_MS)
            val probeStartMs = nowMs()
            if (tcpProbe(host, port)) return Pair(true, false)
            val tookMs = nowMs() - probeStartMs
            // Only a slow failure on the settle retry counts as a timeout. A fast one leaves
            // timedOutCount at 0, so the result stays LOCAL, not a server verdict.
            if (tookMs >= PROBE_LOCAL_FAIL_MS) timedOutCount++
        }
        // "isLocal" = refused without a single real timeout ⇒ never a server verdict.
        return Pair(false, timedOutCount == 0)
    }

    /** Reachability probe: returns `true` if the host is reachable.
     *  On refusal it counts the refusal (LOCAL vs REMOTE) and fires [onUnreachable]. */
    private suspend fun reachable(host: String, port: Int, explicitChoice: Boolean): Boolean {
        val (ok, isLocal) = probeReachable(host, port, explicitChoice)
        if (ok) return true
        // Every refusal in the run lands in exactly one counter. localNetworkFailure() reports
        // true only if none of them was REMOTE.
        if (isLocal) runLocalRefusals++ else runRemoteRefusals++
        try {
            // Reports the nominal attempt count (2 or 1) and does not count the extra settle-retry
            // probe. A hook exception is logged and swallowed so reporting cannot abort the
            // connect run.
            onUnreachable?.invoke(host, port, if (explicitChoice) EXPLICIT_CHOICE_PROBES else 1, isLocal)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "onUnreachable hook failed: ${e.message}")
        }
        return false
    }

    /** This run failed and every refusal looked LOCAL — a transient network
     *  problem on the device, NOT a server verdict. */
    private fun localNetworkFailure(): Boolean = runRemoteRefusals == 0 && runLocalRefusals > 0

    /**
     * Main entry point — attempt to connect using smart fallback.
     *
     * @param selectedServer "auto" or country code (e.g. "nl")
     * @param manualProtocol null = AUTO mode, non-null = user chose specific protocol
     */
    suspend fun connect(
        selectedServer: String,
        manualProtocol: VpnProtocol? = null,
    ): ConnectionResult {
        // Reset per-cycle counters for EVERY run (no stale cross-run state).
        runLocalRefusals = 0
        // Both counters must be zeroed before any probe. Otherwise refusals from an earlier run
        // would change the localNetworkFailure verdict of this one.
        runRemoteRefusals = 0
        var totalAttempts = 0

        // ── Manual protocol mode ──
        if (manualProtocol != null && manualProtocol != VpnProtocol.AUTO) {
            // When selectedServer is "auto" the manual protocol is looked up under "auto" too. An
            // empty list does not fail the run: control falls through to the AUTO phases with
            // manualProtocol ignored.
            val servers = getServers(manualProtocol, selectedServer)
            android.util.Log.i(TAG, "Manual protocol: $manualProtocol, server=$selectedServer")
            if (servers.isEmpty()) {
                android.util.Log.w(TAG, "Manual protocol $manualProtocol unavailable in '$selectedServer' — falling back to AUTO")
                // Fall through to AUTO mode below
            } else {
                // Depends on the server choice, not the protocol choice. A manual protocol on the
                // "auto" server is still probed once per host.
                val explicitChoice = selectedServer != "auto"
                for (config in servers) {
                    if (!reachable(config.serverHost, config.serverPort, explicitChoice)) {
                        android.util.Log.d(TAG, "Manual: skip ${config.serverName} — TCP probe unreachable")
                        continue
                    }
                    totalAttempts++
                    if (tryConnect(config, manualProtocol, verify = true)) {
                        return ConnectionResult(
                            success = true,
                            config = config,
                            protocol = manualProtocol,
                            attempts = totalAttempts,
                            usedFallback = true
                        )
                    }
                    // Marked dead only after a reachable server fails to connect or fails
                    // verification. Unreachable servers are skipped without touching the
                    // availability map.
                    availabilityMap.markDead(config.serverHost, manualProtocol)
                }
                return ConnectionResult(
                    success = false,
                    attempts = totalAttempts,
                    localNetworkFailure = localNetworkFailure()
                )
            }
        }

        // ── AUTO mode ──
        android.util.Log.i(TAG, "AUTO mode: server=$selectedServer")

        // ── Phase 0: Operator-aware protocol priority (AUTO server only) ──
        // Try the top-ranked protocol with up to 2 servers. Falls through on failure.
        val priority = getOperatorProtocolPriority
        // Phase 0 runs only for the "auto" server and only when the hook is supplied. Any
        // exception from the lookup or the attempts is logged and the engine moves on to Phase 1.
        if (priority != null && selectedServer == "auto") {
            try {
                val ordered = priority()
                val topProtocol = ordered.firstOrNull()
                // An empty ranking or AUTO at the top skips Phase 0 entirely. Only the first
                // protocol in the list is ever tried.
                if (topProtocol != null && topProtocol != VpnProtocol.AUTO) {
                    // At most two servers of the top protocol are considered, in the order
                    // getServers returns them.
                    val candidates = getServers(topProtocol, selectedServer).take(2)
                    for (server in candidates) {
                        // Short-circuits: an entry already marked dead is not TCP-probed, so it
                        // adds no refusal to the run counters.
                        val skip = !availabilityMap.isAvailable(server.serverHost, topProtocol)
                                || !reachable(server.serverHost, server.serverPort, explicitChoice = false)
                        if (skip) {
                            android.util.Log.d(TAG, "Phase 0: skip ${server.serverName} — unavailable/unreachable")
                            // isAvailable is asked again here only to pick the log reason. A
                            // server that passed it must have failed the TCP gate.
                            FileLogger.i(TAG, "Phase 0: skip ${server.serverHost}:${server.serverPort} $topProtocol — ${if (!availabilityMap.isAvailable(server.serverHost, topProtocol)) "marked dead in availability map" else "TCP gate unreachable"}")
                            continue
                        }
                        totalAttempts++
                        android.util.Log.i(TAG, "Phase 0: operator-ranked top protocol $topProtocol @ ${server.serverName}")
                        if (tryConnect(server, topProtocol, verify = false)) {
                            android.util.Log.i(TAG, "Phase 0: SUCCESS via $topProtocol (operator-aware)")
                            return ConnectionResult(
                                success = true, config = server, protocol = topProtocol,
                                attempts = totalAttempts
                            )
                        }
                        android.util.Log.d(TAG, "Phase 0: FAILED @ ${server.serverName}, trying next candidate")
                    }
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                android.util.Log.w(TAG, "Phase 0: operator intelligence lookup failed: ${e.message}")
            }
        }

        // ── Phase 1: Health-based ranking ──
        val healthPairs = getWorkingPairs(selectedServer)
        if (healthPairs.isEmpty()) {
            // No health pairs — go straight to availability map
            android.util.Log.i(TAG, "Phase 1: no health data, skipping to Phase 2 (availability map)")
        } else {
            android.util.Log.i(TAG, "Phase 1: ${healthPairs.size} health-based pairs")

            var phase1Attempts = 0
            // The budget of 6 counts only pairs that reached a connect attempt. Pairs skipped for
            // an unknown protocol, a dead entry, missing credentials or an unreachable host do not
            // use it up.
            val maxPhase1Attempts = 6 // try up to 6 pairs

            for (pair in healthPairs) {
                if (phase1Attempts >= maxPhase1Attempts) break

                // Health names outside the mapping below are skipped silently and do not count
                // toward the budget.
                val protocol = mapHealthProtocol(pair.protocol) ?: continue

                // Skip if this protocol is blocked for this server
                if (!availabilityMap.isAvailable(pair.serverIp, protocol)) {
                    android.util.Log.d(TAG, "  Skip ${pair.protocol}@${pair.city} — blocked in availability map")
                    FileLogger.i(TAG, "Phase 1: skip ${pair.protocol}@${pair.serverIp} — blocked in availability map")
                    continue
                }

                // Resolve credentials keyed on the health check pair's serverIp.
                val servers = getServersForIp(protocol, pair.serverIp)
                if (servers.isEmpty()) {
                    FileLogger.w(TAG, "Phase 1: no credentials for ${pair.protocol}@${pair.serverIp} — pair skipped (API cache/static both empty for this host)")
                    continue
                }
                // Only the first config for that IP is tried for this pair.
                val server = servers.first()

                // Probed with EXPLICIT rules when a country was chosen: up to 2 attempts plus the
                // settle retry.
                if (!reachable(server.serverHost, server.serverPort, explicitChoice = selectedServer != "auto")) {
                    android.util.Log.d(TAG, "  Skip ${pair.protocol}@${pair.city} — TCP probe unreachable from this device")
                    continue
                }

                phase1Attempts++
                totalAttempts++

                android.util.Log.i(TAG, "  Trying ${pair.protocol}@${pair.city} (priority=${pair.priority})")

                if (tryConnect(server, protocol, verify = false)) {
                    android.util.Log.i(TAG, "  SUCCESS: ${pair.protocol}@${pair.city} (attempt #$totalAttempts)")
                    return ConnectionResult(
                        success = true,
                        config = server,
                        protocol = protocol,
                        attempts = totalAttempts
                    )
                }

                android.util.Log.d(TAG, "  FAILED: ${pair.protocol}@${pair.city}")
            }

            android.util.Log.w(TAG, "Phase 1: all health pairs failed, trying Phase 2")
        }

        // ── Phase 2: Availability-based strategy for selected server ──
        val phase2Result = tryServerByAvailability(selectedServer, totalAttempts)
        // The attempt count is threaded through Phase 2 and 3 so the final result reports the
        // total for the whole run.
        totalAttempts = phase2Result.attempts
        if (phase2Result.success) return phase2Result

        // ── Phase 3: Other countries (fallback) ──
        // AUTO only: an explicitly selected country is never substituted.
        if (selectedServer != "auto") {
            android.util.Log.i(TAG, "Phase 3: skipped — user selected '$selectedServer' explicitly, not substituting another country")
        } else {
            android.util.Log.i(TAG, "Phase 3: trying other countries (AUTO mode)...")
            for (serverCode in getAllServerCodes()) {
                val result = tryServerByAvailability(serverCode, totalAttempts)
                totalAttempts = result.attempts
                if (result.success) return result
            }
        }

        android.util.Log.w(TAG, "All options exhausted after $totalAttempts attempts" +
                if (localNetworkFailure()) " (every refusal was a LOCAL network error — not a server verdict)" else "")
        return ConnectionResult(
            success = false,
            attempts = totalAttempts,
            localNetworkFailure = localNetworkFailure() // distinct from "server down"
        )
    }

    /**
     * Phase 2 candidate scan: takes the server IP from the first protocol that
     * has servers for `serverCode`, then walks the protocols the AvailabilityMap
     * reports for that IP. For each, the first server is tried if it is
     * AVAILABLE and REACHABLE (TCP probe OK). Returns ConnectionResult with
     * success/failure.
     */
    private suspend fun tryServerByAvailability(serverCode: String, startAttempts: Int): ConnectionResult {
        var totalAttempts = startAttempts

        // Determine which protocols work for this server's IPs
        val servers = getServers(VpnProtocol.TRUST_TUNNEL, serverCode)
            .ifEmpty { getServers(VpnProtocol.VLESS_REALITY, serverCode) }
            .ifEmpty { getServers(VpnProtocol.SSH_TUNNEL, serverCode) }
            .ifEmpty { getServers(VpnProtocol.CLOAK_OPENVPN, serverCode) }
            .ifEmpty { getServers(VpnProtocol.TROJAN, serverCode) }

        // Use first available IP for availability lookup
        val firstIp = servers.firstOrNull()?.serverHost
        // firstIp is null when none of the five protocols has a server for serverCode.
        val workingProtocols = if (firstIp != null) {
            availabilityMap.getAvailableProtocols(firstIp)
        } else {
            // No servers known — use generic priority order
            availabilityMap.getAvailableProtocols("0.0.0.0")
        }
        android.util.Log.i(TAG, "tryServerByAvailability($serverCode): ip=$firstIp, protocols=${workingProtocols.map { it.name }}")

        for (protocol in workingProtocols) {
            val protoServers = getServers(protocol, serverCode)
            // Protocols with no server in this country are skipped without counting an attempt.
            if (protoServers.isEmpty()) continue

            val server = protoServers.first()

            // Check if this specific server is marked dead for this protocol
            if (!availabilityMap.isAvailable(server.serverHost, protocol)) {
                android.util.Log.d(TAG, "  Skip $protocol@${server.serverHost} — marked dead in availability map")
                FileLogger.i(TAG, "Phase 2: skip $protocol@${server.serverHost}:${server.serverPort} — marked dead in availability map")
                continue
            }

            // Unlike Phase 0, Phase 1 and the manual path, here an attempt is counted before the
            // reachability probe. An unreachable server still raises the attempt count.
            totalAttempts++

            if (!reachable(server.serverHost, server.serverPort, explicitChoice = false)) {
                android.util.Log.d(TAG, "  TCP probe FAILED: ${server.serverHost}:${server.serverPort}, skip")
                continue
            }

            val success = tryConnect(server, protocol, verify = false)
            if (success) {
                android.util.Log.i(TAG, "  SUCCESS: $protocol @ ${server.serverName}")
                return ConnectionResult(
                    success = true,
                    config = server,
                    protocol = protocol,
                    attempts = totalAttempts
                )
            }
        }

        return ConnectionResult(
            success = false,
            attempts = totalAttempts,
            localNetworkFailure = localNetworkFailure() // exhausted Phase 2 — honest reason
        )
    }

    /**
     * Attempt to connect with a single protocol/server config.
     * Returns true on success. Connecting is bounded by [CONNECT_TIMEOUT_MS].
     * With [verify], waits a settle delay and then checks that the tunnel
     * carries traffic; on failure the tunnel is torn down and false returned.
     */
    private suspend fun tryConnect(config: VpnConfig, protocol: VpnProtocol, verify: Boolean = false): Boolean {
        // A connect that runs longer than 15s ends as null and is treated as failure, like an
        // explicit false.
        val result = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            connectSingle(config)
        } ?: false

        if (!result) return false

        if (verify) {
            // Settle before the first check: 6s in dvpn mode, 2s for
            // cloak_openvpn and ssh_tunnel, 500ms otherwise.
            val isDvpn = isDvpnActive()
            // Example: VLESS_REALITY outside dvpn waits 500ms, SSH_TUNNEL waits 2s. In dvpn mode
            // every protocol waits 6s.
            val settleMs = when {
                isDvpn -> 6_000L
                protocol == VpnProtocol.CLOAK_OPENVPN || protocol == VpnProtocol.SSH_TUNNEL -> 2_000L
                else -> 500L
            }
            delay(settleMs)
            // TrustTunnel has no SOCKS5 listener, so it uses its own connected
            // check; every other protocol is checked through its SOCKS5 port.
            val dataOk = if (protocol != VpnProtocol.TRUST_TUNNEL) {
                // The dvpn flag read before the delay is passed on, so the wait and the check
                // always agree on the mode.
                verifyTunnelDvpn(getSocks5Port(protocol), isDvpn)
            } else {
                awaitTrustTunnelConnected()
            }
            if (!dataOk) {
                android.util.Log.w(TAG, "Manual $protocol @ ${config.serverName}: connected but tunnel carries no traffic")
                // Teardown runs only when the tunnel connected but carried no traffic. A connect
                // that failed or timed out is not torn down here.
                teardownFailed(protocol)
                return false
            }
        }
        return true
    }

    /** Local SOCKS5 port used for the post-connect data check. */
    private fun getSocks5Port(protocol: VpnProtocol): Int = when (protocol) {
        // CLOAK_OPENVPN and SSH_TUNNEL share 10809. All other protocols are checked on 10808.
        // TRUST_TUNNEL never reaches this lookup.
        VpnProtocol.CLOAK_OPENVPN -> 10809
        VpnProtocol.SSH_TUNNEL -> 10809
        else -> 10808
    }

    // ── Protocol name mapping ────────────────────────────────────────────────

    private fun mapHealthProtocol(name: String): VpnProtocol? {
        // Both the short and the long form of each health-check name map to the same protocol. Any
        // other string yields null and the pair is skipped.
        return when (name) {
            "trust_tunnel", "trusttunnel" -> VpnProtocol.TRUST_TUNNEL
            "trojan" -> VpnProtocol.TROJAN
            "cloak", "cloak_openvpn" -> VpnProtocol.CLOAK_OPENVPN
            "ssh", "ssh_tunnel" -> VpnProtocol.SSH_TUNNEL
            "vless", "vless_reality" -> VpnProtocol.VLESS_REALITY
            else -> null
        }
    }
}
