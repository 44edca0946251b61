package com.talrario.android.util

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.io.use

/**
 * Monitors TCP connections via /proc/net/tcp and /proc/net/tcp6.
 * Logs structured NET_STATE lines periodically (every 10 seconds by default).
 * A connection that escapes the VPN proxy shows up on a physical network interface
 * instead of going to 127.0.0.1:SOCKS5.
 *
 * Read-only diagnostic module.
 */
object NetworkDiagnostics {

    private const val TAG = "NetDiag"

    /** A single TCP connection parsed from /proc/net/tcp or /proc/net/tcp6. */
    data class TcpConnection(
        val localIp: String,
        val localPort: Int,
        val remoteIp: String,
        val remotePort: Int,
        val state: String,
        val uid: Int
    )

    private val TCP_STATES = mapOf(
        "01" to "ESTABLISHED",
        "02" to "SYN_SENT",
        "03" to "SYN_RECV",
        "04" to "FIN_WAIT1",
        "05" to "FIN_WAIT2",
        "06" to "TIME_WAIT",
        "07" to "CLOSE",
        "08" to "CLOSE_WAIT",
        "09" to "LAST_ACK",
        "0A" to "LISTEN",
        "0B" to "CLOSING"
    )

    // Cached after the first read — if /proc/net/tcp can't be read, later reads are
    // skipped so the same failure isn't logged again every poll cycle
    @Volatile
    private var procNetReadable: Boolean? = null

    private var monitorJob: Job? = null

    /**
     * Start monitoring.
     * @param socks5Port local SOCKS5 proxy port, probed on 127.0.0.1
     */
    fun start(scope: CoroutineScope, socks5Port: Int, intervalMs: Long = 10_000L) {
        // Cancelling the previous job first keeps repeated start calls from running two loops that
        // interleave NET_STATE lines.
        stop()
        FileLogger.i(TAG, "=== Network diagnostics STARTED (interval=${intervalMs}ms, socks5=$socks5Port) ===")
        monitorJob = scope.launch(Dispatchers.IO) {
            // With the 5000 ms initial delay, a stop() within 5 s of start() produces no dump.
            delay(5000L) // initial delay before the first dump
            while (isActive) {
                // Catching inside the loop means one failed dump doesn't end monitoring.
                // Cancellation still ends the loop through delay() and isActive.
                try {
                    dumpNetworkState(socks5Port)
                } catch (e: Exception) {
                    FileLogger.e(TAG, "Diagnostic error: ${e.message}")
                }
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        // Cancellation is cooperative. A dump that is already running finishes, and the loop then
        // exits at the next delay.
        monitorJob?.cancel()
        monitorJob = null
    }

    /**
     * One-shot dump.
     */
    fun dumpNow(socks5Port: Int) {
        try {
            FileLogger.i(TAG, "=== MANUAL DUMP (user-triggered) ===")
            // This runs on the caller's thread, which includes the blocking /proc reads and the
            // socket probe of up to 2 s.
            dumpNetworkState(socks5Port)
        } catch (e: Exception) {
            FileLogger.e(TAG, "Manual dump error: ${e.message}")
        }
    }

    private fun dumpNetworkState(socks5Port: Int) {
        val now = System.currentTimeMillis()
        val tcp4 = readProcNetTcp("/proc/net/tcp")
        val tcp6 = readProcNetTcp("/proc/net/tcp6")
        val allTcp = tcp4 + tcp6

        // ── State counts ──
        val stateGroups = allTcp.groupBy { it.state }
        val estCount = stateGroups["ESTABLISHED"]?.size ?: 0
        val synSentCount = stateGroups["SYN_SENT"]?.size ?: 0
        val closeWaitCount = stateGroups["CLOSE_WAIT"]?.size ?: 0
        val finWait = (stateGroups["FIN_WAIT1"]?.size ?: 0) + (stateGroups["FIN_WAIT2"]?.size ?: 0)
        val timeWait = stateGroups["TIME_WAIT"]?.size ?: 0
        val closing = stateGroups["CLOSING"]?.size ?: 0
        val lastAck = stateGroups["LAST_ACK"]?.size ?: 0

        // ── Connections to SOCKS5 proxy (127.0.0.1:socks5Port) ──
        val socksConns = allTcp.filter {
            // IPv4-mapped IPv6 rows get decoded to dotted form, so loopback connections from tcp6
            // sockets count here too.
            it.remoteIp == "127.0.0.1" && it.remotePort == socks5Port
        }
        val socksByState = socksConns.groupBy { it.state }

        // ── Non-localhost, non-listening connections with remote != 127.0.0.1 ──
        // Rows with a 0.0.0.0 local or remote address are excluded.
        val externalConns = allTcp.filter {
            it.remoteIp != "127.0.0.1" &&
                it.remoteIp != "0.0.0.0" &&
                it.state != "LISTEN" &&
                it.localIp != "0.0.0.0"
        }

        // ── Tunnel address connections (172.19.x.x) ──
        val tunConns = allTcp.filter { it.localIp.startsWith("172.19.") }

        // ── Physical interface leaks: localIp on real network interfaces ──
        val physicalConns = allTcp.filter {
            it.localIp.startsWith("10.") ||
                it.localIp.startsWith("192.168.") ||
                it.localIp.startsWith("100.")
        }

        // ── SOCKS5 proxy reachability ──
        val socksReachable = probeTcp("127.0.0.1", socks5Port, 2000)

        // ── Compact one-liner ──
        val oneLiner = buildString {
            append("NET_STATE t=$now | ")
            append("total=${allTcp.size} EST=$estCount SYN_SENT=$synSentCount ")
            append("CLOSE_WAIT=$closeWaitCount FIN_WAIT=$finWait TIME_WAIT=$timeWait ")
            append("CLOSING=$closing LAST_ACK=$lastAck | ")
            append("socks5(port=$socks5Port): alive=$socksReachable conns=${socksConns.size} ")
            append("[EST=${socksByState["ESTABLISHED"]?.size ?: 0} ")
            append("CW=${socksByState["CLOSE_WAIT"]?.size ?: 0} ")
            append("SS=${socksByState["SYN_SENT"]?.size ?: 0}] | ")
            append("TUN=${tunConns.size} PHYS=${physicalConns.size}")
        }
        FileLogger.i(TAG, oneLiner)

        // ── Stuck SYN_SENT details ──
        val stuckSyn = allTcp.filter { it.state == "SYN_SENT" }
        if (stuckSyn.isNotEmpty()) {
            FileLogger.w(TAG, "STUCK SYN_SENT (${stuckSyn.size}):")
            // Detail sections print at most 10 rows each, while the header line still shows the
            // full count.
            stuckSyn.take(10).forEach { c ->
                FileLogger.w(TAG, "  ${c.localIp}:${c.localPort} → ${c.remoteIp}:${c.remotePort} uid=${c.uid}")
            }
        }

        // ── High CLOSE_WAIT (half-dead connections) ──
        if (closeWaitCount > 5) {
            FileLogger.w(TAG, "HIGH CLOSE_WAIT ($closeWaitCount):")
            (stateGroups["CLOSE_WAIT"] ?: emptyList()).take(10).forEach { c ->
                FileLogger.w(TAG, "  ${c.localIp}:${c.localPort} → ${c.remoteIp}:${c.remotePort} uid=${c.uid}")
            }
        }

        // ── Non-listening connections on PHYSICAL interfaces (potential bypass) ──
        if (physicalConns.isNotEmpty()) {
            val notListening = physicalConns.filter { it.state != "LISTEN" }
            if (notListening.isNotEmpty()) {
                FileLogger.w(TAG, "PHYSICAL INTERFACE conns (${notListening.size}) — potential bypass:")
                notListening.take(10).forEach { c ->
                    FileLogger.w(TAG, "  ${c.localIp}:${c.localPort} → ${c.remoteIp}:${c.remotePort} state=${c.state} uid=${c.uid}")
                }
            }
        }

        // ── CLOSING / LAST_ACK patterns (stuck in shutdown) ──
        val stuckShutdown = allTcp.filter {
            it.state == "CLOSING" || it.state == "LAST_ACK"
        }
        if (stuckShutdown.isNotEmpty()) {
            FileLogger.w(TAG, "STUCK SHUTDOWN (${stuckShutdown.size}):")
            stuckShutdown.take(10).forEach { c ->
                FileLogger.w(TAG, "  ${c.localIp}:${c.localPort} → ${c.remoteIp}:${c.remotePort} state=${c.state} uid=${c.uid}")
            }
        }
    }

    /**
     * Parse /proc/net/tcp or /proc/net/tcp6 into TcpConnection records.
     *
     * If reading fails before any successful read, the failure is logged once and
     * further reads are skipped; only the SOCKS5 probe in dumpNetworkState() keeps
     * working, since it uses a socket connect rather than /proc reads.
     */
    private fun readProcNetTcp(path: String): List<TcpConnection> {
        // Only a cached false short-circuits. The null state still attempts the read, so the first
        // failure on either file disables both files for the rest of the process, including after
        // stop() and start().
        if (procNetReadable == false) return emptyList()
        val result = mutableListOf<TcpConnection>()
        try {
            val file = File(path)
            // A missing file returns before the cache is touched. The next poll checks it again
            // and nothing gets logged.
            if (!file.exists()) return emptyList()
            val lines = file.readLines()
            // Skip header line
            for (line in lines.drop(1)) {
                try {
                    val parts = line.trim().split(Regex("\\s+"))
                    // Data rows carry at least ten whitespace-separated fields: index, local,
                    // remote, state, queues, timer, retransmits, uid and so on. Shorter rows get
                    // skipped.
                    if (parts.size < 10) continue
                    val local = parseAddress(parts[1]) ?: continue
                    val remote = parseAddress(parts[2]) ?: continue
                    val stateHex = parts[3]
                    // An unparsable uid becomes 0, so the row is still counted, with uid=0 in the
                    // detail lines.
                    val uid = parts[7].toIntOrNull() ?: 0
                    // States missing from the map are kept as UNKNOWN(xx). They count toward total
                    // but toward none of the named state buckets.
                    val stateName = TCP_STATES[stateHex] ?: "UNKNOWN($stateHex)"
                    result.add(TcpConnection(local.first, local.second, remote.first, remote.second, stateName, uid))
                } catch (_: Exception) { continue }
            }
            // This is set only after the whole file was read, so later failures skip the warning
            // and leave the flag at true. After that, reads keep being attempted.
            procNetReadable = true
        } catch (e: Exception) {
            // Only the first failure gets logged. Once the flag is true, a later read failure
            // yields an empty list without any log line.
            if (procNetReadable == null) {
                FileLogger.w(TAG, "$path unreadable on this device (${e.message}) — " +
                    "/proc/net/tcp diagnostics disabled, SOCKS5 probe only")
                procNetReadable = false
            }
        }
        return result
    }

    /**
     * Parse a hex IP:port string from /proc/net/tcp.
     * IPv4 format:  "0100007F:0050" → Pair("127.0.0.1", 80)
     * IPv6 format:  IPv4-mapped addresses give the IPv4 address, others Pair("::ipv6", port)
     */
    private fun parseAddress(hex: String): Pair<String, Int>? {
        return try {
            val parts = hex.split(":")
            if (parts.size != 2) return null
            val addrHex = parts[0]
            val portHex = parts[1]
            val port = portHex.toInt(16)

            if (addrHex.length == 8) {
                // IPv4: 4 bytes little-endian in hex → reverse byte order
                val b3 = addrHex.substring(6, 8).toInt(16)
                val b2 = addrHex.substring(4, 6).toInt(16)
                val b1 = addrHex.substring(2, 4).toInt(16)
                // Worked example: "0100007F" reads as 01,00,00,7F, and printing the pairs in
                // reverse order gives 127.0.0.1. The port field is plain big-endian hex, so "0050"
                // gives 80.
                val b0 = addrHex.substring(0, 2).toInt(16)
                Pair("$b3.$b2.$b1.$b0", port)
            } else if (addrHex.length == 32) {
                // Check if it's an IPv4-mapped IPv6 (::ffff:x.x.x.x); the IPv4 part is
                // the last 8 hex chars, in the same reversed byte order as IPv4
                if (addrHex.startsWith("0000000000000000FFFF0000", ignoreCase = true)) {
                    // The 24-char prefix check leaves exactly 8 hex chars here, which decode the
                    // same way as the IPv4 branch.
                    val v4Hex = addrHex.substring(24)
                    val b3 = v4Hex.substring(6, 8).toInt(16)
                    val b2 = v4Hex.substring(4, 6).toInt(16)
                    val b1 = v4Hex.substring(2, 4).toInt(16)
                    val b0 = v4Hex.substring(0, 2).toInt(16)
                    Pair("$b3.$b2.$b1.$b0", port)
                } else {
                    // Full IPv6 — simplified representation
                    Pair("::ipv6", port)
                }
            } else null
        } catch (_: Exception) { null }
    }

    /** Quick TCP liveness probe. */
    private fun probeTcp(host: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            // Closing through use releases the probe socket on success and on failure alike. Any
            // connect error or timeout reads as not alive.
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
                true
            }
        } catch (_: Exception) { false }
    }
}
