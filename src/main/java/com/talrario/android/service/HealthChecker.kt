package com.talrario.android.service

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Logic for deciding when the VPN tunnel is broken and needs reconnecting.
 *
 * Probe flavours:
 *   - [probeSocks5] — local SOCKS5 server is up (cheap, no internet).
 *   - [probeThroughTunnel] — SOCKS5 CONNECT plus an HTTP `HEAD /generate_204`
 *     through the local proxy.
 *   - [probeDirectThroughTun] — the same HTTP request sent directly to the
 *     probe host, optionally on a socket prepared by [probeSocketBinder].
 *
 * A failed probe rotates to the next hostname in [PROBE_HOSTS].
 * [recordProbeResult] counts consecutive failures against a hard
 * [threshold] and a soft [softThreshold].
 */
class HealthChecker(
    threshold: Int = 10,
    softThreshold: Int = 5,
) {
    /** Consecutive-failure count at which a hard reconnect is requested. */
    @Volatile
    var threshold: Int = threshold
        private set

    /** Consecutive-failure count at which a soft reconnect is requested (once). */
    @Volatile
    var softThreshold: Int = softThreshold
        private set

    @Volatile
    private var consecutiveFailures = 0

    /** Index into [PROBE_HOSTS]; advanced after each failed probe. */
    @Volatile
    private var probeHostIndex = 0

    /**
     * Optional hook called with the freshly-constructed socket BEFORE
     * `connect()` in [probeDirectThroughTun]. No-op when null.
     */
    @Volatile
    var probeSocketBinder: ((Socket) -> Unit)? = null

    /** Replaces both thresholds. */
    fun configureThresholds(threshold: Int, softThreshold: Int) {
        this.threshold = threshold
        this.softThreshold = softThreshold
    }

    /**
     * Record result of a probe check and determine what action to take.
     *
     * [Result.shouldSoftReconnect] is a rising-edge flag: true only on the
     * tick where `consecutiveFailures == softThreshold`.
     * [Result.shouldReconnect] is a level flag: true on every tick once
     * `consecutiveFailures >= threshold`. A success resets the counter.
     */
    fun recordProbeResult(success: Boolean): Result {
        if (success) {
            consecutiveFailures = 0
            return Result(shouldReconnect = false, shouldSoftReconnect = false, consecutiveFailures = 0)
        }
        consecutiveFailures++
        val shouldReconnect = consecutiveFailures >= threshold
        // Equality, not >=, so the soft signal fires once per failure streak; if softThreshold >=
        // threshold it fires alongside or after hard reconnects.
        val shouldSoftReconnect = consecutiveFailures == softThreshold
        return Result(
            shouldReconnect = shouldReconnect,
            shouldSoftReconnect = shouldSoftReconnect,
            consecutiveFailures = consecutiveFailures,
        )
    }

    fun reset() {
        // The probe-host index is left where it is, so the next probe keeps using the last rotated
        // host.
        consecutiveFailures = 0
    }

    /**
     * Fast SOCKS5 health check: connects and disconnects immediately.
     * Does NOT send CONNECT — just verifies the local server is accepting.
     */
    fun probeSocks5(port: Int): Boolean {
        return try {
            val socket = Socket()
            // Loopback with a 500 ms limit; a refused or slow local listener counts as down.
            socket.connect(InetSocketAddress("127.0.0.1", port), 500)
            socket.close()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Full tunnel probe: SOCKS5 CONNECT through the local proxy, then
     * `HEAD /generate_204`. Returns true if the reply contains "204".
     */
    fun probeThroughTunnel(
        port: Int, connectTimeoutMs: Int = 2000, readTimeoutMs: Int = 4000,
    ): Boolean {
        val primary = currentProbeHost()
        val ok = probeThroughTunnelOnce(port, primary, connectTimeoutMs, readTimeoutMs)
        // Rotation happens only on failure, so a healthy host stays selected; a run of failures
        // cycles through all four hosts in turn.
        if (!ok) rotateProbeHost()
        return ok
    }

    private fun probeThroughTunnelOnce(
        port: Int,
        probeHost: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Boolean = try {
        // Connect directly to the local SOCKS5 port.
        Socket().use { socket ->
            socket.soTimeout = readTimeoutMs
            socket.connect(InetSocketAddress("127.0.0.1", port), connectTimeoutMs)

            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            // 1. Greeting: VER=5, 1 auth method, NO_AUTH
            out.write(byteArrayOf(0x05, 0x01, 0x00))
            out.flush()

            // 2. Greeting response: VER=5
            val greetResp = ByteArray(2)
            // A single read may return fewer than 2 bytes even from a valid server; that is
            // treated as failure. The method byte is not checked, only VER.
            if (inp.read(greetResp) != 2 ||
                greetResp[0] != 0x05.toByte()
            ) {
                return@use false
            }

            // 3. CONNECT request to the current probe host, port 80.
            val hostBytes = probeHost.toByteArray(Charsets.UTF_8)
            val connectReq = ByteArray(7 + hostBytes.size)
            connectReq[0] = 0x05 // VER
            connectReq[1] = 0x01 // CMD=CONNECT
            connectReq[2] = 0x00 // RSV
            connectReq[3] = 0x03 // ATYP=DOMAIN
            // Length is one byte; a host longer than 255 UTF-8 bytes would wrap. All PROBE_HOSTS
            // entries are short.
            connectReq[4] = hostBytes.size.toByte()
            System.arraycopy(hostBytes, 0, connectReq, 5, hostBytes.size)
            // Port in network byte order: 0x00 0x50 = 80.
            connectReq[5 + hostBytes.size] = 0x00
            connectReq[6 + hostBytes.size] = 0x50
            out.write(connectReq)
            out.flush()

            // 4. CONNECT response: VER + REP + RSV + ATYP + ADDR + PORT.
            val resp = ByteArray(10) // IPv4 reply size
            // Sized for an IPv4 bound address (4+4+2); a longer domain or IPv6 reply leaves bytes
            // unread, which may then appear in the HTTP read below.
            val n = inp.read(resp)
            if (n < 4) return@use false // VER + REP + RSV + ATYP minimum
            // Only REP is checked; any nonzero code from the proxy fails the probe.
            if (resp[1].toInt() != 0) return@use false // REP must be 0 (success)

            // 5. HTTP HEAD through the tunnel; expect a 204 status.
            val request = "HEAD /generate_204 HTTP/1.1\r\n" +
                "Host: $probeHost\r\n" +
                "Connection: close\r\n\r\n"
            out.write(request.toByteArray(Charsets.UTF_8))
            out.flush()
            val buf = ByteArray(64)
            val read = inp.read(buf)
            // Only the first 64 bytes are inspected, enough for the status line "HTTP/1.1 204 No
            // Content". Any "204" in them passes.
            read > 0 && String(buf, 0, read, Charsets.UTF_8).contains("204")
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Direct probe: TCP to the probe host on port 80 (not through the
     * SOCKS5 proxy), then `HEAD /generate_204`. [probeSocketBinder] is
     * applied to the socket before connecting. Returns true if the reply
     * contains "204".
     */
    fun probeDirectThroughTun(
        connectTimeoutMs: Int = 3_000,
        readTimeoutMs: Int = 5_000,
    ): Boolean {
        val primary = currentProbeHost()
        val ok = probeDirectThroughTunOnce(primary, connectTimeoutMs, readTimeoutMs)
        if (!ok) rotateProbeHost()
        return ok
    }

    private fun probeDirectThroughTunOnce(
        probeHost: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Boolean = try {
        Socket().use { socket ->
            // No-op when the hook is null.
            probeSocketBinder?.invoke(socket)
            socket.soTimeout = readTimeoutMs
            // Hostname is resolved here by the system resolver, so DNS failure also makes the
            // probe fail. The backend setting, when set, takes the place of the probe host.
            val target = java.net.URL(com.talrario.android.data.api.BackendOverride.url("http://$probeHost/generate_204"))
            socket.connect(InetSocketAddress(target.host, if (target.port > 0) target.port else 80), connectTimeoutMs)
            val out = socket.getOutputStream()
            val inp = socket.getInputStream()
            val request = "HEAD /generate_204 HTTP/1.1\r\n" +
                "Host: $probeHost\r\n" +
                "Connection: close\r\n\r\n"
            out.write(request.toByteArray(Charsets.UTF_8))
            out.flush()
            val buf = ByteArray(64)
            val n = inp.read(buf)
            // Pass only when the status line carries 204.
            n > 0 && String(buf, 0, n, Charsets.UTF_8).contains("204")
        }
    } catch (_: Exception) {
        false
    }

    data class Result(
        val shouldReconnect: Boolean,
        val shouldSoftReconnect: Boolean,
        val consecutiveFailures: Int,
    )

    /** Returns the probe-host hostname selected by [probeHostIndex]. */
    internal fun currentProbeHost(): String =
        PROBE_HOSTS[probeHostIndex % PROBE_HOSTS.size]

    private fun rotateProbeHost() {
        // Modulo keeps the index in range, so it never overflows however many failures occur.
        probeHostIndex = (probeHostIndex + 1) % PROBE_HOSTS.size
    }

    companion object {
        /** Connectivity-check hostnames, rotated through on failed probes. */
        internal val PROBE_HOSTS = listOf(
            "www.gstatic.com",
            "cp.cloudflare.com",
            "captive.apple.com",
            "detectportal.firefox.com",
        )
    }
}
