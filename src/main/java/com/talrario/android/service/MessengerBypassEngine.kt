package com.talrario.android.service

import android.content.Context
import android.net.VpnService
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.SocketFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Tier 1 messenger bypass: local SOCKS5 proxy backed by WebSocket bridge.
 *
 * Architecture:
 * - Starts a local SOCKS5 proxy server on 127.0.0.1:<socksPort>
 * - When messenger traffic arrives, opens a WebSocket connection to the
 *   messenger bypass bridge instead of connecting directly to the DC
 * - Bridge forwards binary TCP payloads to the target DC
 * - Traffic path: App -> SOCKS5 -> Bridge -> DC
 *
 * Supports:
 * - Telegram (socksPort: 1080)
 * - WhatsApp  (socksPort: 1082)
 */
class MessengerBypassEngine(
    private val context: Context,
    private val kind: Kind,
    // Used to protect the bridge sockets so they bypass the VPN's own routing.
    private val vpnService: VpnService? = null,
    // Invoked if the bridge stays unhealthy after repeated probes — the caller
    // should tear down the whole bypass chain, because a half-alive bypass
    // (local SOCKS listening but no working bridge) cuts off the messengers.
    private val onUnhealthy: (() -> Unit)? = null,
) {
    enum class Kind { TELEGRAM, WHATSAPP }

    private val running = AtomicBoolean(false)
    private val socksPort = if (kind == Kind.TELEGRAM) 1080 else 1082
    private var socksServer: ServerSocket? = null
    private val activeConnections = ConcurrentHashMap<Int, WebSocket>()
    private val connCounter = AtomicInteger(0)
    private val healthFailures = AtomicInteger(0)
    private var healthThread: Thread? = null

    // Index into BRIDGE_URLS of the bridge new connections use; rotated
    // after BRIDGE_ROTATE_AFTER consecutive failures.
    private val bridgeIndex = AtomicInteger(0)
    private val bridgeFailStreak = AtomicInteger(0)

    private val httpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
        vpnService?.let { vpn -> builder.socketFactory(protectingSocketFactory(vpn)) }
        builder.build()
    }

    /** Currently active bridge URL, as picked by probeBridge(). */
    fun activeBridgeUrl(): String = BRIDGE_URLS[bridgeIndex.get() % BRIDGE_URLS.size]

    /**
     * Bump to the next bridge after a string of failures. [reason] is for the log.
     * Returns the (possibly new) active URL.
     */
    private fun rotateBridge(reason: String): String {
        if (BRIDGE_URLS.size < 2) return activeBridgeUrl()
        val before = activeBridgeUrl()
        bridgeIndex.set((bridgeIndex.get() + 1) % BRIDGE_URLS.size)
        bridgeFailStreak.set(0)
        val after = activeBridgeUrl()
        if (after != before) {
            Log.w(TAG, "[$kind] bridge failover: $before$after ($reason)")
        }
        return after
    }

    /** Counts a bridge failure; rotates the bridge once the streak reaches BRIDGE_ROTATE_AFTER. */
    private fun noteBridgeFailure(reason: String) {
        if (bridgeFailStreak.incrementAndGet() >= BRIDGE_ROTATE_AFTER) {
            rotateBridge(reason)
        }
    }

    /** Socket factory whose sockets are protected from the VPN before connecting. */
    private fun protectingSocketFactory(vpn: VpnService) = object : SocketFactory() {
        override fun createSocket(): Socket = Socket().also { vpn.protect(it) }

        override fun createSocket(host: String, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            createSocket().apply {
                bind(InetSocketAddress(localHost, localPort))
                connect(InetSocketAddress(host, port))
            }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            createSocket().apply {
                bind(InetSocketAddress(localAddress, localPort))
                connect(InetSocketAddress(address, port))
            }
    }

    companion object {
        private const val TAG = "MessengerBypass"
        /** Consecutive bridge failures before rotating to the next bridge. */
        private const val BRIDGE_ROTATE_AFTER = 2
        private const val HANDSHAKE_TIMEOUT_MS = 10_000L
        private const val HEALTH_FAIL_THRESHOLD = 3
        private const val HEALTH_PROBE_TIMEOUT_MS = 8_000L

        /** Bridge endpoints; rotation cycles through this list. */
        val BRIDGE_URLS: List<String> = listOf(
            "wss://relay-one.example/bridge",
            "wss://relay-two.example/bridge",
        )

        val TELEGRAM_ROUTES: List<Pair<String, Int>> = listOf(
            "" to 20,
            "" to 22,
            "" to 22,
            "" to 22,
            "" to 22,
            "" to 22,
            "" to 22,
            "" to 24,
            "" to 20,
            "" to 21,
        )

        val WHATSAPP_ROUTES: List<Pair<String, Int>> = listOf(
            "" to 16,
            "" to 21,
            "" to 18,
            "" to 22,
            "" to 22,
            "" to 20,
            "" to 20,
            "" to 19,
            "" to 17,
            "" to 16,
            "" to 16,
        )

        fun routesFor(kind: Kind): List<Pair<String, Int>> = when (kind) {
            Kind.TELEGRAM -> TELEGRAM_ROUTES
            Kind.WHATSAPP -> WHATSAPP_ROUTES
        }

        // ---- Health-check cadence: back off 20s -> 40s -> 60s after a run of
        // clean probes, snap back to 20s on any failure so a degraded bridge
        // still gets caught fast.
        private const val HEALTH_INITIAL_DELAY_MS = 45_000L
        private const val HEALTH_INTERVAL_MS = 20_000L
        /** ~6 probes * 20 s = 2 min of clean probes -> first back-off tier. */
        const val STABLE_PROBES_SLOW_1 = 6
        /** ~18 probes * 20 s = 6 min of clean probes -> last back-off tier. */
        const val STABLE_PROBES_SLOW_2 = 18

        internal fun nextHealthIntervalMs(stableProbes: Int): Long = when {
            stableProbes < STABLE_PROBES_SLOW_1 -> HEALTH_INTERVAL_MS
            stableProbes < STABLE_PROBES_SLOW_2 -> 40_000L
            else -> 60_000L
        }
    }

    /** Start the SOCKS5 proxy server + bridge health-check loop. */
    fun start() {
        if (running.get()) {
            Log.w(TAG, "[$kind] Already running")
            return
        }
        try {
            val s = ServerSocket()
            s.reuseAddress = true
            s.bind(InetSocketAddress("", socksPort))
            socksServer = s

            running.set(true)
            Log.i(TAG, "[$kind] SOCKS5 proxy listening on 127.0.0.1:$socksPort")

            Thread({ acceptLoop() }, "bypass-$kind").apply {
                isDaemon = true
                start()
            }.also { listenThread = it }
            // Bridge health-check loop: probes the bridges and requests a
            // teardown after HEALTH_FAIL_THRESHOLD consecutive failures; the
            // probe interval backs off while the bridge stays healthy.
            healthFailures.set(0)
            Thread({ healthLoop() }, "bypass-health-$kind").apply {
                isDaemon = true
                start()
            }.also { healthThread = it }
        } catch (e: IOException) {
            Log.e(TAG, "[$kind] Failed to start SOCKS5 proxy: ${e.message}")
            running.set(false)
        }
    }

    /** Stop the bypass engine gracefully. */
    fun stop() {
        if (!running.getAndSet(false)) return
        Log.i(TAG, "[$kind] Stopping bypass engine")

        try { socksServer?.close() } catch (_: Exception) {}
        socksServer = null

        // Close all active bridge connections
        activeConnections.forEach { (_, ws) ->
            try { ws.close(1001, "bypass stopping") } catch (_: Exception) {}
        }
        activeConnections.clear()

        listenThread?.interrupt()
        healthThread?.interrupt()
        healthThread = null
    }

    fun isRunning(): Boolean = running.get()

    private fun healthLoop() {
        var stableProbes = 0
        try { Thread.sleep(HEALTH_INITIAL_DELAY_MS) } catch (_: InterruptedException) { return }
        while (running.get()) {
            // Catch everything: an unexpected exception must not silently kill
            // this thread and leave the bypass running unchecked.
            val alive = try {
                probeBridge(HEALTH_PROBE_TIMEOUT_MS)
            } catch (_: InterruptedException) {
                return
            } catch (e: Throwable) {
                Log.w(TAG, "[$kind] health probe error: ${e.javaClass.name}: ${e.message}")
                false
            }
            if (!running.get()) return
            if (alive) {
                stableProbes++
                if (healthFailures.getAndSet(0) > 0) {
                    Log.i(TAG, "[$kind] bridge health recovered")
                }
            } else {
                val failures = healthFailures.incrementAndGet()
                Log.w(TAG, "[$kind] bridge health check failed ($failures/$HEALTH_FAIL_THRESHOLD)")
                if (failures >= HEALTH_FAIL_THRESHOLD) {
                    Log.e(TAG, "[$kind] bridge unreachable after $failures probes — requesting bypass teardown (messengers would be cut off otherwise)")
                    healthThread = null
                    try {
                        onUnhealthy?.invoke()
                    } catch (e: Throwable) {
                        Log.w(TAG, "[$kind] onUnhealthy handler failed: ${e.message}")
                    }
                    return
                }
                stableProbes = 0 // any failure resets the back-off
            }
            try {
                Thread.sleep(nextHealthIntervalMs(stableProbes))
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /**
     * Probe every bridge in rotation order. Returns true iff one of them
     * completes a WebSocket handshake within [timeoutMs]. On success
     * updates [bridgeIndex] to that bridge so the SOCKS client path uses the
     * same endpoint the probe just proved reachable.
     */
    fun probeBridge(timeoutMs: Long = 6_000L): Boolean {
        val start = bridgeIndex.get() % BRIDGE_URLS.size
        for (offset in BRIDGE_URLS.indices) {
            val i = (start + offset) % BRIDGE_URLS.size
            val url = BRIDGE_URLS[i]
            if (probeBridgeAt(url, timeoutMs)) {
                if (i != bridgeIndex.get()) {
                    Log.i(TAG, "[$kind] probe: switching active bridge to $url")
                    bridgeIndex.set(i)
                }
                bridgeFailStreak.set(0)
                return true
            }
        }
        return false
    }

    /** One-shot WebSocket handshake against [url]; true if it opened within [timeoutMs]. */
    private fun probeBridgeAt(url: String, timeoutMs: Long): Boolean {
        val latch = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        var ws: WebSocket? = null
        try {
            val req = Request.Builder().url(com.talrario.android.data.api.BackendOverride.url(url)).build()
            ws = httpClient.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    ok.set(true)
                    latch.countDown()
                    // Graceful close — no payload expected from the probe itself.
                    try { webSocket.close(1000, "probe ok") } catch (_: Throwable) {}
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    try {
                        Log.w(TAG, "[$kind] Bridge probe failure ($url): ${t.javaClass.simpleName}: ${t.message}")
                    } finally {
                        latch.countDown()
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    latch.countDown()
                }
            })
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "[$kind] Bridge probe timed out after ${timeoutMs}$url)")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "[$kind] Bridge probe error ($url): ${e.javaClass.name}: ${e.message}")
        } finally {
            try { ws?.close(1000, "probe done") } catch (_: Throwable) {}
        }
        return ok.get()
    }

    private fun acceptLoop() {
        while (running.get()) {
            try {
                val client = socksServer?.accept() ?: break
                Thread({
                    try {
                        handleSocks5Client(client)
                    } catch (e: Throwable) {
                        Log.w(TAG, "[$kind] conn thread died: ${e.javaClass.name}: ${e.message}")
                        try { client.close() } catch (_: Throwable) {}
                    }
                }, "bypass-conn-$kind").apply {
                    isDaemon = true
                    start()
                }
            } catch (e: IOException) {
                if (running.get()) Log.w(TAG, "[$kind] accept error: ${e.message}")
                break
            }
        }
    }

    /** Reads exactly [len] bytes; returns false on premature EOF or a read error. */
    private fun readFully(input: InputStream, buf: ByteArray, len: Int): Boolean {
        var offs = 0
        while (offs < len) {
            val n = try { input.read(buf, offs, len - offs) } catch (_: IOException) { -1 }
            if (n <= 0) {
                return false
            }
            offs += n
        }
        return true
    }

    private fun handleSocks5Client(client: Socket) {
        try {
            client.tcpNoDelay = true
            val input: InputStream = client.getInputStream()
            val output: OutputStream = client.getOutputStream()

            // SOCKS5 greeting
            val ver = input.read()
            if (ver != 0x05) {
                client.close()
                return
            }
            val nMethods = input.read()
            repeat(nMethods) { input.read() } // skip auth methods

            output.write(byteArrayOf(0x05, 0x00))
            output.flush()

            // SOCKS5 request
            val reqVer = input.read()
            if (reqVer != 0x05) { client.close(); return }

            val cmd = input.read()
            if (cmd != 0x01) {
                // Only CONNECT is supported
                output.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                output.flush()
                client.close()
                return
            }

            input.read() // reserved byte

            val atyp = input.read()
            val (dstHost, dstPort) = when (atyp) {
                0x01 -> {
                    // IPv4
                    val addr = ByteArray(4)
                    if (!readFully(input, addr, 4)) { client.close(); return }
                    val host = "${addr[0].toInt() and 0xFF}.${addr[1].toInt() and 0xFF}" +
                        ".${addr[2].toInt() and 0xFF}.${addr[3].toInt() and 0xFF}"
                    val hi = input.read()
                    val lo = input.read()
                    if (hi < 0 || lo < 0) { client.close(); return }
                    Pair(host, (hi shl 8) or lo)
                }
                0x03 -> {
                    // Domain
                    val len = input.read()
                    if (len <= 0) { client.close(); return }
                    val domain = ByteArray(len)
                    if (!readFully(input, domain, len)) { client.close(); return }
                    val hi = input.read()
                    val lo = input.read()
                    if (hi < 0 || lo < 0) { client.close(); return }
                    Pair(String(domain), (hi shl 8) or lo)
                }
                0x04 -> {
                    // IPv6
                    val addr = ByteArray(16)
                    if (!readFully(input, addr, 16)) { client.close(); return }
                    val host = InetAddress.getByAddress(addr).hostAddress ?: run {
                        client.close()
                        return
                    }
                    val hi = input.read()
                    val lo = input.read()
                    if (hi < 0 || lo < 0) { client.close(); return }
                    Pair(host, (hi shl 8) or lo)
                }
                else -> {
                    client.close()
                    return
                }
            }

            Log.d(TAG, "[$kind] CONNECT $dstHost:$dstPort → BRIDGE")

            // Open WebSocket connection to the bypass bridge
            val connId = connCounter.incrementAndGet()
            val latch = CountDownLatch(1)
            val error = AtomicReference<String?>(null)

            // Fresh URL resolution: bridgeFailStreak-driven rotation may have
            // moved the active bridge since the last connect attempt.
            val req = Request.Builder().url(com.talrario.android.data.api.BackendOverride.url(activeBridgeUrl())).build()
            val bridgeListener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    bridgeFailStreak.set(0)
                    webSocket.send("$dstHost:$dstPort")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (latch.count > 0) {
                        if (text != "OK") error.set(text)
                        latch.countDown()
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    try {
                        output.write(bytes.toByteArray())
                        output.flush()
                    } catch (_: IOException) {
                        try { client.close() } catch (_: Exception) {}
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (latch.count > 0) {
                        error.set(t.message ?: t.javaClass.name)
                        noteBridgeFailure("connect failure")
                        latch.countDown()
                    } else {
                        Log.d(TAG, "[$kind] Bridge connection lost for $dstHost:$dstPort: ${t.message}")
                    }
                    try { client.close() } catch (_: Exception) {}
                    activeConnections.remove(connId)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    try { client.close() } catch (_: Exception) {}
                    activeConnections.remove(connId)
                }
            }
            val ws = httpClient.newWebSocket(req, bridgeListener)
            activeConnections[connId] = ws

            // Wait for bridge connection + handshake
            if (!latch.await(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "[$kind] Bridge handshake timeout for $dstHost:$dstPort")
                // Bridge-unhealthy signal — repeated failures rotate to the
                // next bridge in BRIDGE_URLS.
                noteBridgeFailure("handshake timeout")
                output.write(byteArrayOf(0x05, 0x01, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                output.flush()
                try { ws.close(1001, "timeout") } catch (_: Exception) {}
                try { client.close() } catch (_: Exception) {}
                activeConnections.remove(connId)
                return
            }
            if (error.get() != null) {
                Log.w(TAG, "[$kind] Bridge error for $dstHost:$dstPort: ${error.get()}")
                try { ws.close(1001, "rejected") } catch (_: Exception) {}
                try { client.close() } catch (_: Exception) {}
                activeConnections.remove(connId)
                return
            }

            // Bridge confirmed — SOCKS5 success reply, then forward client TCP data as WebSocket binary frames
            output.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            output.flush()
            val buf = ByteArray(8192)
            while (running.get() && !client.isClosed) {
                val n = try { input.read(buf) } catch (_: Exception) { -1 }
                when {
                    n > 0 -> {
                        val payload = buf.copyOfRange(0, n)
                        ws.send(ByteString.of(*payload))
                    }
                    else -> break
                }
            }
            try { ws.close(1001, "client closed") } catch (_: Exception) {}
            try { client.close() } catch (_: Exception) {}
            activeConnections.remove(connId)

        } catch (e: IOException) {
            Log.d(TAG, "[$kind] Connection error: ${e.message}")
        } catch (e: Throwable) {
            Log.w(TAG, "[$kind] Handler error: ${e.javaClass.name}: ${e.message}")
            try { client.close() } catch (_: Throwable) {}
        }
    }

    private var listenThread: Thread? = null

}
