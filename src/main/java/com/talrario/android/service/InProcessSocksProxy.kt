package com.talrario.android.service

import android.net.VpnService
import android.util.Log
import com.talrario.android.util.FileLogger
import com.talrario.android.util.RuIpRanges
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-process SOCKS5 proxy with two pathways:
 *
 *  - **RU-direct bypass** (when [ruDirectBypass] is true): destinations that
 *    match [RuIpRanges], local IPv4 addresses or the Runet domain list in
 *    [DnsPolicy] are dialed directly out the underlying network (Wi-Fi /
 *    cellular), `vpnService.protect(socket)`-ed when a [vpnService] is
 *    supplied.  These never travel through the upstream tunnel.
 *
 *  - **Default**: traffic is relayed to [upstreamHost]:[upstreamPort] (the
 *    real SOCKS5 server inside the tunnel).
 *
 * Traffic flow:
 * ```
 * App → TUN → tun2socks → SOCKS5 (127.0.0.1:10809) → InProcessSocksProxy →
 *   ├─ RU-direct match? → vpnService.protect(socket) → underlying network
 *   └─ otherwise        → upstream SOCKS5 → Internet
 * ```
 *
 * **UDP handling**:
 *   - DNS (port 53): resolved over upstream DNS-over-TCP.
 *   - QUIC (port 443): version negotiation sent back.
 *   - Other UDP: sent through the UDP-over-TCP client when connected,
 *     otherwise direct out the underlying network via vpnService.protect();
 *     dropped when no [vpnService] is available.
 */
class InProcessSocksProxy(
    /** TCP port for the SOCKS5 listener */
    val listenPort: Int = LISTEN_PORT,
    /** Host:port of the upstream SOCKS5 server */
    private val upstreamHost: String = "",
    private val upstreamPort: Int,
    /** Optional VpnService used to protect direct sockets from the TUN. */
    private val vpnService: VpnService? = null,
    /** Forward RU destinations directly out the underlying network. */
    private val ruDirectBypass: Boolean = false
) {

    companion object {
        private const val TAG = "InProcessSocksProxy"
        const val LISTEN_PORT = 10809
        private const val BUFFER_SIZE = 32768
        private const val DIRECT_CONNECT_TIMEOUT_MS = 8_000
    }

    private val dnsRelay = DnsOverTcpRelay(upstreamHost, upstreamPort, localRuResolve = ruDirectBypass)

    private var serverSocket: ServerSocket? = null
    private var udpOverTcpClient: UdpOverTcpClient? = null
    private val running = AtomicBoolean(false)
    private var executor: java.util.concurrent.ExecutorService? = null

    private val udpRelayHandlers = java.util.concurrent.CopyOnWriteArrayList<UdpRelayHandler>()

    val isRunning: Boolean get() = running.get()

    // ── Start / Stop ─────────────────────────────────────────────────────

    fun start(): Boolean {
        if (running.get()) {
            Log.w(TAG, "Already running on port $listenPort")
            return true
        }

        try {
            val ss = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress("127.0.0.1", listenPort))
            }
            serverSocket = ss
            running.set(true)

            val exec = Executors.newCachedThreadPool { r ->
                Thread(r, "SocksProxy-Worker").apply { isDaemon = true }
            }
            executor = exec

            exec.submit {
                Log.i(TAG, "SOCKS5 proxy listening on 127.0.0.1:$listenPort → upstream $upstreamHost:$upstreamPort")
                while (running.get() && !ss.isClosed) {
                    try {
                        val client = ss.accept()
                        exec.submit { handleClient(client) }
                    } catch (_: IOException) {
                    }
                }
                Log.i(TAG, "Accept loop exited")
            }

            exec.submit {
                try {
                    Log.i(TAG, "UDP-over-TCP: starting client (upstream=$upstreamHost:$upstreamPort, proxy=7400)...")
                    // UDP-over-TCP uses the same upstream server as the SOCKS5 tunnel.
                    val client = UdpOverTcpClient(upstreamHost, upstreamPort, 7400)
                    client.onResponse = { srcIp, srcPort, data ->
                        deliverUdpResponse(srcIp, srcPort, data)
                    }
                    if (client.connect()) {
                        udpOverTcpClient = client
                        Log.i(TAG, "UDP-over-TCP client connected for gaming support")
                    } else {
                        Log.w(TAG, "UDP-over-TCP client failed to connect — gaming UDP will use direct bypass")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "UDP-over-TCP client EXCEPTION: ${e.javaClass.name}: ${e.message}", e)
                }
            }

            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start proxy on port $listenPort: ${e.message}")
            running.set(false)
            return false
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        Log.i(TAG, "Stopping proxy...")
        for (h in udpRelayHandlers) { h.stop() }
        udpRelayHandlers.clear()
        udpOverTcpClient?.close()
        udpOverTcpClient = null
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        try { executor?.shutdownNow() } catch (_: Exception) {}
        executor = null
        Log.i(TAG, "Proxy stopped")
    }

    // ── Client handling ──────────────────────────────────────────────────

    private fun handleClient(client: Socket) {
        try {
            client.soTimeout = 30_000
            val clientIn = client.getInputStream()
            val clientOut = client.getOutputStream()

            val clientVer = clientIn.read()
            if (clientVer != 0x05) {
                Log.d(TAG, "Not SOCKS5 (ver=$clientVer)")
                client.close()
                return
            }

            val nMethods = clientIn.read()
            if (nMethods <= 0) { client.close(); return }
            val methods = ByteArray(nMethods)
            readFully(clientIn, methods)

            // NO-AUTH: always respond with 0x00
            clientOut.write(byteArrayOf(0x05, 0x00))
            clientOut.flush()

            // ── Request ──────────────────────────────────────────────────
            val ver = clientIn.read()
            val cmd = clientIn.read()
            clientIn.read() // rsv

            if (ver != 0x05) {
                Log.d(TAG, "Invalid request version: $ver")
                client.close()
                return
            }

            when (cmd) {
                0x01 -> handleTcpConnect(client, clientIn, clientOut)
                0x03 -> handleUdpAssociate(client, clientIn, clientOut)
                else -> {
                    sendSocksError(clientOut, 7) // CMD_NOT_SUPPORTED
                    client.close()
                }
            }

        } catch (e: Exception) {
            Log.d(TAG, "Client handler error: ${e.message}")
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    // ── TCP CONNECT (0x01) ──────────────────────────────────────────────

    private fun handleTcpConnect(client: Socket, clientIn: InputStream, clientOut: OutputStream) {
        // Parse destination from client
        val atyp = clientIn.read()
        val destHost: String
        val destAddr: ByteArray
        when (atyp) {
            0x01 -> {
                destAddr = ByteArray(4)
                readFully(clientIn, destAddr)
                destHost = destAddr.joinToString(".") { (it.toInt() and 0xFF).toString() }
            }
            0x03 -> {
                val len = clientIn.read()
                destAddr = ByteArray(len)
                readFully(clientIn, destAddr)
                destHost = String(destAddr)
            }
            0x04 -> {
                // IPv6 literal — no IPv6 on this transport: answer ATYP-NOT-SUPPORTED (0x08).
                sendSocksError(clientOut, 8) // ADDR_NOT_SUPPORTED
                Log.d(TAG, "CONNECT to an IPv6 literal rejected - no IPv6 on this transport")
                return
            }
            else -> {
                sendSocksError(clientOut, 8); return
            }
        }
        val portHigh = clientIn.read()
        val portLow = clientIn.read()
        val destPort = (portHigh shl 8) or portLow

        // ── RU-direct bypass ────────────────────────────────────────────
        if (ruDirectBypass && atyp != 0x04 && tryRuDirectBypass(
                atyp = atyp, destHost = destHost, destPort = destPort,
                client = client, clientOut = clientOut
            )) {
            return
        }

        // ── Default: tunnel via upstream SOCKS5 ─────────────────────────
        val upstream = Socket()
        try {
            upstream.connect(InetSocketAddress(upstreamHost, upstreamPort), 10_000)
        } catch (e: Exception) {
            Log.d(TAG, "Upstream connect failed ($upstreamHost:$upstreamPort): ${e.message}")
            sendSocksError(clientOut, 5) // CONNECTION_REFUSED
            return
        }

        try {
            val upstreamIn = upstream.getInputStream()
            val upstreamOut = upstream.getOutputStream()
            upstreamOut.write(byteArrayOf(0x05, 0x01, 0x00))
            upstreamOut.flush()

            val greetVer = upstreamIn.read()
            val greetMethod = upstreamIn.read()
            if (greetVer != 0x05 || greetMethod != 0x00) {
                Log.w(TAG, "Upstream SOCKS5 handshake failed: ver=$greetVer method=$greetMethod")
                upstream.close()
                sendSocksError(clientOut, 1); return
            }

            // Send CONNECT to upstream with original destination
            upstreamOut.write(buildSocksConnectRequest(atyp, destAddr, portHigh, portLow))
            upstreamOut.flush()

            upstreamIn.read() // ver
            val upstreamRep = upstreamIn.read()
            upstreamIn.read() // rsv
            val bndAtyp = upstreamIn.read()
            when (bndAtyp) {
                0x01 -> { val tmp = ByteArray(4); readFully(upstreamIn, tmp) }
                0x03 -> { val len = upstreamIn.read(); val tmp = ByteArray(len); readFully(upstreamIn, tmp) }
                0x04 -> { val tmp = ByteArray(16); readFully(upstreamIn, tmp) }
            }
            upstreamIn.read(); upstreamIn.read() // bnd.port

            if (upstreamRep != 0) {
                Log.d(TAG, "Upstream CONNECT failed: rep=$upstreamRep for $destHost:$destPort")
                upstream.close()
                sendSocksError(clientOut, upstreamRep); return
            }

            // Send SUCCESS to original client
            clientOut.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00))
            clientOut.flush()

            // Bidirectional relay (tunnel path)
            relayBidirectional(client, upstream)

        } catch (e: Exception) {
            Log.d(TAG, "TCP CONNECT relay error: ${e.message}")
        } finally {
            try { upstream.close() } catch (_: Exception) {}
        }
    }

    /**
     * Try to satisfy this CONNECT request via direct egress out the
     * underlying network.  Returns true if the request was handled
     * (success or failure already replied to the client) — false if the
     * caller should fall back to the tunnel path.
     *
     * When [vpnService] is set, direct sockets are `protect()`-ed from the
     * TUN route.
     */
    private fun tryRuDirectBypass(
        atyp: Int,
        destHost: String,
        destPort: Int,
        client: Socket,
        clientOut: OutputStream
    ): Boolean {
        val svc = vpnService
        val isIpv4 = atyp == 0x01

        // Lazy RU dataset init.
        if (svc != null) RuIpRanges.ensureInit(svc)

        // Decide whether to bypass.
        // For IPv4: RU-CIDR block, or DnsPolicy.isLocalIpv4 for local addresses.
        // For hostnames/ATYP=0x03: DnsPolicy.isRuDirectDomain.
        val matchesByIp = isIpv4 && (RuIpRanges.contains(destHost) || DnsPolicy.isLocalIpv4(destHost))
        val matchesByDomain = !isIpv4 && DnsPolicy.isRuDirectDomain(destHost)
        val shouldBypass = matchesByIp || matchesByDomain

        if (!shouldBypass) return false

        // Resolve to a concrete address for outbound connect.
        // For IPv4 we already have a literal; for hostname we must resolve via
        // the system resolver — this also keeps DNS off the tunnel.
        val targetAddr: InetAddress? = try {
            when {
                matchesByIp -> InetAddress.getByName(destHost)
                else -> {
                    val resolved = DnsPolicy.resolveViaSystem(destHost).firstOrNull()
                    if (resolved != null) InetAddress.getByAddress(resolved) else null
                }
            }
        } catch (_: Exception) {
            null
        }

        if (targetAddr == null) {
            // Cannot resolve outside the tunnel — fall back so the tunnel
            // can at least try (its DNS path will handle it).
            FileLogger.w(TAG, "RU-direct: no local address for $destHost — tunneling")
            return false
        }

        val direct = Socket()
        try {
            // protect() prevents route loop (VPN owns default route).
            try { svc?.protect(direct) } catch (_: Exception) {}
            direct.connect(
                InetSocketAddress(targetAddr, destPort),
                DIRECT_CONNECT_TIMEOUT_MS
            )
        } catch (e: Exception) {
            try { direct.close() } catch (_: Exception) {}
            FileLogger.w(TAG, "RU-direct: connect $destHost -> ${targetAddr.hostAddress}:$destPort failed (${e.javaClass.simpleName}: ${e.message}) — tunneling")
            return false
        }

        try {
            // Reply success to the SOCKS5 client.  We send BND fields as zeros
            // since the original destination is not literally the bound addr.
            clientOut.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00))
            clientOut.flush()
        } catch (_: Exception) {
            try { direct.close() } catch (_: Exception) {}
            return true
        }

        FileLogger.i(TAG, "RU-direct: $destHost:$destPort -> ${targetAddr.hostAddress} (bypassing tunnel)")
        try {
            relayBidirectional(client, direct)
        } catch (_: Exception) {
        } finally {
            try { direct.close() } catch (_: Exception) {}
        }
        return true
    }

    // ── UDP ASSOCIATE (0x03) ────────────────────────────────────────────

    /**
     * SOCKS5 UDP ASSOCIATE: start a UDP relay, reply with its bound address,
     * keep TCP alive until closed, then tear down the relay.
     */
    private fun handleUdpAssociate(client: Socket, clientIn: InputStream, clientOut: OutputStream) {
        // Parse and discard client info (we'll accept on any source)
        val atyp = clientIn.read()
        when (atyp) {
            0x01 -> readFully(clientIn, ByteArray(4))
            0x03 -> { val l = clientIn.read(); readFully(clientIn, ByteArray(l)) }
            0x04 -> readFully(clientIn, ByteArray(16))
        }
        clientIn.read(); clientIn.read() // client port

        val relay = UdpRelayHandler(dnsRelay, vpnService, udpOverTcpClient)
        if (!relay.start()) {
            sendSocksError(clientOut, 1)
            return
        }
        udpRelayHandlers.add(relay)

        val boundPort = relay.getBoundPort()
        Log.i(TAG, "UDP ASSOCIATE: relay bound on 127.0.0.1:$boundPort")

        clientOut.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00))
        clientOut.flush()

        try {
            client.soTimeout = 0
            // Proxy UDP frames over the TCP stream — read frames from TCP,
            // route them to targets or respond via UDP-over-TCP.
            readUdpFramesFromTcp(clientIn, relay, client)
            Log.i(TAG, "UDP ASSOCIATE TCP closed normally: port $boundPort")
        } catch (_: Exception) {}

        relay.stop()
        udpRelayHandlers.remove(relay)
        Log.d(TAG, "UDP ASSOCIATE ended, relay on port $boundPort stopped")
    }

    // ── SOCKS5 request builders ─────────────────────────────────────────

    private fun buildSocksConnectRequest(
        atyp: Int,
        destAddr: ByteArray,
        portHigh: Int,
        portLow: Int
    ): ByteArray {
        val capacity = 4 + destAddr.size + (if (atyp == 0x03) 1 else 0) + 2
        val buf = ByteArray(capacity)
        var pos = 0
        buf[pos++] = 0x05; buf[pos++] = 0x01; buf[pos++] = 0x00; buf[pos++] = atyp.toByte()
        if (atyp == 0x03) buf[pos++] = destAddr.size.toByte()
        System.arraycopy(destAddr, 0, buf, pos, destAddr.size); pos += destAddr.size
        buf[pos++] = portHigh.toByte(); buf[pos++] = portLow.toByte()
        return buf
    }

    private fun sendSocksError(output: OutputStream, rep: Int) {
        val repByte = rep.toByte()
        try {
            output.write(byteArrayOf(0x05, repByte, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00))
            output.flush()
        } catch (_: Exception) {}
    }

    // ── Bidirectional relay ──────────────────────────────────────────────

    private fun relayBidirectional(clientSocket: Socket, upstreamSocket: Socket) {
        clientSocket.soTimeout = 0 // the handshake's read timeout would cut a relay that idles
        val clientIn = clientSocket.getInputStream()
        val clientOut = clientSocket.getOutputStream()
        val upstreamIn = upstreamSocket.getInputStream()
        val upstreamOut = upstreamSocket.getOutputStream()

        val clientToUpstream = Thread(Runnable {
            try {
                val buf = ByteArray(BUFFER_SIZE)
                while (running.get()) {
                    val n = clientIn.read(buf)
                    if (n <= 0) break
                    upstreamOut.write(buf, 0, n)
                    upstreamOut.flush()
                }
            } catch (_: Exception) {}
            try { upstreamSocket.shutdownOutput() } catch (_: Exception) {}
        }, "Relay-C→U")

        val upstreamToClient = Thread(Runnable {
            try {
                val buf = ByteArray(BUFFER_SIZE)
                while (running.get()) {
                    val n = upstreamIn.read(buf)
                    if (n <= 0) break
                    clientOut.write(buf, 0, n)
                    clientOut.flush()
                }
            } catch (_: Exception) {}
            try { clientSocket.shutdownOutput() } catch (_: Exception) {}
        }, "Relay-U→C")

        clientToUpstream.isDaemon = true
        upstreamToClient.isDaemon = true
        clientToUpstream.start()
        upstreamToClient.start()

        clientToUpstream.join()
        upstreamToClient.join()
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun readFully(input: InputStream, buf: ByteArray) {
        var offset = 0
        while (offset < buf.size) {
            val n = input.read(buf, offset, buf.size - offset)
            if (n < 0) throw IOException("EOF while reading ${buf.size} bytes (got $offset)")
            offset += n
        }
    }

    /**
     * UDP-over-TCP callback: wraps the response from srcIp/srcPort in a
     * SOCKS5 UDP header and hands it to every active UDP relay.
     */
    private fun deliverUdpResponse(srcIp: String, srcPort: Int, payload: ByteArray) {
        val handlers = udpRelayHandlers.toList()
        if (handlers.isEmpty()) return

        val ipBytes = try {
            srcIp.split(".").map { it.toInt().toByte() }.toByteArray()
        } catch (_: Exception) { return }

        val frame = ByteArray(10 + payload.size).apply {
            this[0] = 0x00; this[1] = 0x00; this[2] = 0x00  // RSV + FRAG
            this[3] = 0x01                                   // ATYP = IPv4

            System.arraycopy(ipBytes, 0, this, 4, 4)
            this[8] = (srcPort shr 8).toByte()
            this[9] = (srcPort and 0xFF).toByte()
            System.arraycopy(payload, 0, this, 10, payload.size)
        }
        for (handler in handlers) {
            handler.deliverIncoming(frame)
        }
    }

    // ── UDP-over-TCP client integration ─────────────────────────────────

    /**
     * Read SOCKS5 UDP frames from a TCP stream and route them.
     *
     * Each frame is a SOCKS5 UDP header (RFC 1928 section 7) whose RSV field
     * carries the frame length, counted from FRAG on:
     *   [LEN(2)] [FRAG(1)] [ATYP(1)] [DST.ADDR(var)] [DST.PORT(2)] [DATA(var)]
     *
     * Handles DNS (port 53) over the DNS-over-TCP relay (tunnel),
     * answers QUIC (port 443) with version negotiation, and forwards
     * everything else via UDP-over-TCP (if connected) or direct to the
     * original destination.
     */
    private fun readUdpFramesFromTcp(
        input: InputStream, relay: UdpRelayHandler, client: Socket
    ) {
        val output = client.getOutputStream()
        while (running.get() && !client.isClosed) {
            val hi = input.read()
            if (hi == -1) break

            val lo = input.read()
            if (lo == -1) break

            val frag = input.read()
            if (frag == -1) break

            val atyp = input.read()
            if (atyp == -1) break

            val frameLen = (hi shl 8) or lo
            if (frameLen == 0) continue

            if (frameLen < 0 || frameLen > 65535) break

            val addrLen: Int
            val dstAddr: String
            when (atyp) {
                0x01 -> {
                    val ip = ByteArray(4); readFully(input, ip)
                    dstAddr = "${ip[0].toInt() and 0xFF}.${ip[1].toInt() and 0xFF}.${ip[2].toInt() and 0xFF}.${ip[3].toInt() and 0xFF}"
                    addrLen = 4
                }
                0x03 -> {
                    val domainLen = input.read(); if (domainLen == -1) break
                    val domain = ByteArray(domainLen); readFully(input, domain)
                    dstAddr = String(domain)
                    addrLen = 1 + domainLen
                }
                0x04 -> {
                    val ip6 = ByteArray(16); readFully(input, ip6)
                    dstAddr = ip6.toList().chunked(2).joinToString(":") { chunk ->
                        String.format("%02x%02x", chunk[0].toInt() and 0xFF, chunk[1].toInt() and 0xFF)
                    }
                    addrLen = 16
                }
                else -> break
            }

            val portHigh = input.read(); if (portHigh == -1) break
            val portLow = input.read(); if (portLow == -1) break
            val dstPort = (portHigh shl 8) or portLow

            val dataLen = frameLen - (addrLen + 4)
            if (dataLen < 0 || dataLen > 65536) break
            val payload = if (dataLen > 0) {
                val tmp = ByteArray(dataLen); readFully(input, tmp); tmp
            } else byteArrayOf()

            Log.d(TAG, "UDP-over-TCP frame: $dstAddr:$dstPort ${payload.size}")
            dispatchUdpFrame(relay, output, dstAddr, dstPort, payload, frag)
        }
    }

    private fun dispatchUdpFrame(
        relay: UdpRelayHandler, output: OutputStream,
        dstAddr: String, dstPort: Int, payload: ByteArray, frag: Int
    ) {
        if (frag != 0x00) return  // drop fragmented packets

        when {
            dstPort == 53 -> {
                val dnsTcpRelay = DnsOverTcpRelay(upstreamHost, upstreamPort, localRuResolve = ruDirectBypass)
                try {
                    val response = dnsTcpRelay.resolve(payload, dstAddr, dstPort)
                    writeUdpResponseToTcp(output, dstAddr, dstPort, response)
                } catch (e: Exception) {
                    Log.d(TAG, "UDP-over-TCP DNS resolve error: ${e.message}")
                }
            }

            dstPort == 443 -> {
                val versionNeg = buildQuicVersionNegotiation(payload)
                if (versionNeg != null) {
                    writeUdpResponseToTcp(output, dstAddr, dstPort, versionNeg)
                }
            }

            else -> {
                dispatchUdpBypass(relay, output, dstAddr, dstPort, payload)
            }
        }
    }

    /**
     * Write a UDP response frame back over the TCP stream.
     *
     * Frame format (LEN counted from FRAG on):
     *   [LEN-HI(1)] [LEN-LO(1)] [FRAG(1)] [ATYP(1)] [DST.ADDR(4/16/1+N)] [DST.PORT(2)] [DATA]
     *
     * DST.ADDR is the source address:port of the response (i.e. who sent this response).
     */
    private fun writeUdpResponseToTcp(
        output: OutputStream, srcAddr: String, srcPort: Int, data: ByteArray
    ) {
        val ipBytes = try {
            UdpRelayHandler.socksAddress(srcAddr)
        } catch (_: Exception) { return }

        val frameLen = data.size + 3 + ipBytes.size
        val frame = ByteArray(data.size + 5 + ipBytes.size).apply {
            this[0] = (frameLen shr 8).toByte()
            this[1] = (frameLen and 0xFF).toByte()
            this[2] = 0x00  // FRAG

            System.arraycopy(ipBytes, 0, this, 3, ipBytes.size)  // ATYP + DST.ADDR
            this[3 + ipBytes.size] = (srcPort shr 8).toByte()
            this[4 + ipBytes.size] = (srcPort and 0xFF).toByte()
            System.arraycopy(data, 0, this, 5 + ipBytes.size, data.size)
        }
        synchronized(output) {
            output.write(frame)
            output.flush()
        }
    }

    /**
     * Build a QUIC Version Negotiation packet (RFC 9000 §17.2.1) for a
     * long-header client packet, echoing the client's connection IDs
     * (swapped) with an empty supported-versions list.
     */
    private fun buildQuicVersionNegotiation(payload: ByteArray): ByteArray? {
        if (payload.isEmpty()) return null
        val firstByte = payload[0].toInt() and 0xFF
        if (firstByte and 0x80 == 0) return null  // Not a long header → ignore
        if (payload.size < 7) return null

        var idx = 1                                  // Skip First Byte
        idx += 4                                     // Skip Version
        val dcidLen = payload[idx].toInt() and 0xFF
        idx++
        if (payload.size < idx + dcidLen + 1) return null
        val dcid = payload.copyOfRange(idx, idx + dcidLen)
        idx += dcidLen
        val scidLen = payload[idx].toInt() and 0xFF
        idx++
        if (payload.size < idx + scidLen) return null
        val scid = payload.copyOfRange(idx, idx + scidLen)

        // Version Negotiation packet structure:
        //   First byte: 0x80
        //   Version:    0x00000000
        //   DCID Len + DCID (echo client SCID)
        //   SCID Len + SCID (echo client DCID)
        val resultLen = 1 + 4 + 1 + scid.size + 1 + dcid.size
        val result = ByteArray(resultLen).apply {
            this[0] = 0x80.toByte()
            // Version = 0x00000000 (bytes 1-4 are already 0 from allocation)

            var p = 5
            this[p++] = scid.size.toByte()
            System.arraycopy(scid, 0, this, p, scid.size); p += scid.size

            this[p++] = dcid.size.toByte()
            System.arraycopy(dcid, 0, this, p, dcid.size)
        }
        return result
    }

    /**
     * Route non-DNS, non-QUIC UDP to the best available egress.
     *
     * Priority order:
     *   1. UDP-over-TCP client (if connected and the send succeeds).
     *   2. Direct send via vpnService.protect(), relaying one response back.
     *   3. Drop when no vpnService is available.
     */
    private fun dispatchUdpBypass(
        relay: UdpRelayHandler, output: OutputStream,
        dstAddr: String, dstPort: Int, payload: ByteArray
    ) {
        val client = udpOverTcpClient
        if (client != null && client.isConnected()) {
            if (client.sendUdp(dstAddr, dstPort, payload)) {
                Log.d(TAG, "UDP-over-TCP bypass via proxy: ${payload.size}B → $dstAddr:$dstPort")
                return
            }
        }

        val svc = vpnService
        if (svc == null) {
            Log.d(TAG, "UDP-over-TCP: no vpnService for bypass to $dstAddr:$dstPort")
            return
        }
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        executor.submit {
            try {
                val target = java.net.InetAddress.getByName(dstAddr)
                val socket = java.net.DatagramSocket().apply { svc.protect(this); soTimeout = 3000 }
                socket.send(java.net.DatagramPacket(payload, payload.size, target, dstPort))
                Log.d(TAG, "UDP-over-TCP bypass: sent ${payload.size}B → $dstAddr:$dstPort")

                val buf = ByteArray(65535)
                try {
                    val resp = java.net.DatagramPacket(buf, buf.size)
                    socket.receive(resp)
                    val respData = buf.copyOf(resp.length)
                    writeUdpResponseToTcp(output, dstAddr, dstPort, respData)
                    Log.d(TAG, "UDP-over-TCP bypass: response ${respData.size}B from $dstAddr:$dstPort")
                } catch (_: java.net.SocketTimeoutException) {}

                socket.close()
            } catch (e: Exception) {
                Log.d(TAG, "UDP-over-TCP bypass error: ${e.message}")
            }
            executor.shutdown()
        }
    }
}
