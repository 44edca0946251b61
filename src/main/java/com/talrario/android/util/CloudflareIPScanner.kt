package com.talrario.android.util

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Scans Cloudflare anycast IP ranges to find IPs reachable from
 * the current network, using a plain TCP connect probe.
 */
object CloudflareIPScanner {
    private const val TAG = "CFScanner"

    /**
     * Known Cloudflare IPs, all ending with .1.
     *
     * Groups:
     *  1. 162.159.x.1
     *  2. 198.41.x.1, 141.101.x.1, 188.114.x.1, 190.93.x.1, 108.162.x.1
     *  3. 104.17-27.0.1
     *  4. 172.64-66.x.1
     */
    val CLOUDFLARE_CLEAN_IP_POOL = listOf(
        // ── Group 1: 162.159.x.1 ─────────────────────────────────────────
        "162.159.128.1", "162.159.129.1", "162.159.130.1", "162.159.131.1",
        "162.159.132.1", "162.159.133.1", "162.159.134.1", "162.159.135.1",
        "162.159.136.1", "162.159.137.1", "162.159.138.1", "162.159.139.1",
        "162.159.140.1", "162.159.141.1", "162.159.142.1", "162.159.143.1",
        "162.159.144.1", "162.159.145.1", "162.159.146.1", "162.159.147.1",
        "162.159.148.1", "162.159.149.1", "162.159.150.1", "162.159.151.1",
        "162.159.152.1", "162.159.153.1", "162.159.154.1", "162.159.155.1",
        "162.159.156.1", "162.159.157.1", "162.159.158.1", "162.159.159.1",
        // ── Group 2: Cloudflare CDN anycast ────────────────────────────────
        "198.41.192.1", "198.41.193.1", "198.41.194.1", "198.41.195.1",
        "198.41.196.1", "198.41.197.1", "198.41.198.1", "198.41.199.1",
        "198.41.200.1", "198.41.201.1", "198.41.202.1", "198.41.203.1",
        "198.41.204.1", "198.41.205.1", "198.41.206.1", "198.41.207.1",
        "198.41.208.1", "198.41.209.1", "198.41.210.1", "198.41.211.1",
        "198.41.212.1", "198.41.213.1", "198.41.214.1", "198.41.215.1",
        "141.101.113.1", "141.101.114.1", "141.101.115.1", "141.101.116.1",
        "141.101.117.1", "141.101.118.1", "141.101.119.1", "141.101.120.1",
        "141.101.121.1", "141.101.122.1", "141.101.123.1", "141.101.124.1",
        "188.114.96.1", "188.114.97.1", "188.114.98.1", "188.114.99.1",
        "190.93.244.1", "190.93.245.1", "190.93.246.1", "190.93.247.1",
        "108.162.192.1", "108.162.193.1", "108.162.194.1", "108.162.195.1",
        "108.162.196.1", "108.162.197.1", "108.162.198.1", "108.162.199.1",
        // ── Group 3: 104.x.0.1 ─────────────────────────────────────────────
        "104.17.0.1", "104.18.0.1", "104.19.0.1", "104.20.0.1",
        "104.22.0.1", "104.23.0.1", "104.24.0.1", "104.25.0.1",
        "104.26.0.1", "104.27.0.1",
        // ── Group 4: 172.64-66.x.1 ─────────────────────────────────────────
        "172.64.0.1", "172.64.1.1", "172.64.2.1", "172.64.3.1",
        "172.65.0.1", "172.65.1.1", "172.65.2.1", "172.65.3.1",
        "172.66.0.1", "172.66.1.1", "172.66.2.1", "172.66.3.1"
    )

    /**
     * Find the first N reachable Cloudflare IPs from the pool, probing
     * shuffled chunks of [maxParallel] IPs at a time.
     */
    suspend fun findCleanIP(
        port: Int = 443,
        timeoutMs: Int = 3_000,
        maxParallel: Int = 10,
        maxResults: Int = 1
    ): List<String> = withContext(Dispatchers.IO) {
        // Results keep the order of jobs within a chunk, and the chunks follow the shuffled order,
        // so repeated calls can return different IPs.
        val found = mutableListOf<String>()
        // Shuffling spreads the probes over the whole pool, so no single range is tried first on
        // every call.
        val shuffledPool = CLOUDFLARE_CLEAN_IP_POOL.shuffled()

        Log.i(TAG, "Scanning ${shuffledPool.size} Cloudflare IPs on port $port " +
                "(parallel=$maxParallel, timeout=${timeoutMs}ms)...")

        val scanStart = System.currentTimeMillis()

        // Each chunk is awaited completely before the next starts, so at most maxParallel sockets
        // are open at once. A maxParallel of zero or less makes chunked throw.
        for (chunk in shuffledPool.chunked(maxParallel)) {
            // With maxResults of zero or less this breaks before any probe runs, and an empty list
            // is returned.
            if (found.size >= maxResults) break

            // The async jobs are children of the withContext scope, so they run on the IO
            // dispatcher and share its cancellation.
            val jobs = chunk.map { ip ->
                async {
                    // Reachable IPs yield themselves and every failure yields null, so the
                    // awaiting loop can skip failures with a single elvis operator.
                    if (testTcp(ip, port, timeoutMs)) {
                        ip
                    } else null
                }
            }

            for (job in jobs) {
                val ip = job.await() ?: continue
                found.add(ip)
                val elapsed = System.currentTimeMillis() - scanStart
                Log.i(TAG, "✅ Clean IP found: $ip:$port (${elapsed}ms)")
                if (found.size >= maxResults) {
                    // Cancelling a job does not interrupt a blocking connect, so withContext still
                    // waits for the probes already running, up to timeoutMs.
                    jobs.forEach { it.cancel() } // cancel remaining
                    break
                }
            }
        }

        val totalElapsed = System.currentTimeMillis() - scanStart
        if (found.isEmpty()) {
            Log.w(TAG, "❌ No clean IP found after scanning ${shuffledPool.size} IPs " +
                    "(${totalElapsed}ms)")
        } else {
            Log.i(TAG, "Found ${found.size} clean IP(s) in ${totalElapsed}ms: $found")
        }
        found
    }

    /**
     * Quick single-IP find — returns just the first reachable IP or null.
     * Uses 20 parallel probes with 2.5s timeout.
     */
    suspend fun findFirstCleanIP(port: Int = 443): String? =
        findCleanIP(
            port = port,
            timeoutMs = 2_500,
            maxParallel = 20,
            maxResults = 1
        ).firstOrNull()

    /**
     * Plain TCP connect probe: true if the connection succeeds within
     * [timeoutMs], false on refusal, timeout or any other error.
     */
    private fun testTcp(host: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            // Reaching this line means connect returned within the timeout. Closing the socket
            // through use happens before true is returned.
            true
        } catch (_: Exception) {
            false
        }
    }
}
