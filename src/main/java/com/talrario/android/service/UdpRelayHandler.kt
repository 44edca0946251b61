package com.talrario.android.service

import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Local UDP relay listening on 127.0.0.1 on a kernel-chosen port. Incoming SOCKS5
 * UDP datagrams are dispatched by destination port:
 *   - DNS (UDP:53): resolved via DnsOverTcpRelay
 *   - QUIC (UDP:443): answered with a QUIC Version Negotiation packet
 *   - All other UDP: sent through UdpOverTcpClient when it is connected, otherwise
 *     over a protected direct socket
 *
 * Packet format received by this listener:
 *   SOCKS5 UDP header: [RSV:2][FRAG:1][ATYP:1][DST.ADDR:4/16/1+N][DST.PORT:2][DATA]
 * Responses use the same header with the address in the request's form.
 */
class UdpRelayHandler(
    private val dnsRelay: DnsOverTcpRelay,
    private val vpnService: android.net.VpnService? = null,
    private val udpOverTcp: UdpOverTcpClient? = null
) {
    companion object {
        private const val TAG = "UdpRelayHandler"
        private const val DNS_PORT = 53
        private const val QUIC_PORT = 443
        private const val MAX_UDP_PACKET = 65535
        private const val SESSION_TIMEOUT_MS = 60_000L

        /** [ATYP][DST.ADDR] of a SOCKS5 UDP header for [addr]: an IPv4 or IPv6 literal, else a domain name. */
        internal fun socksAddress(addr: String): ByteArray =
            if (addr.contains(':') || addr.all { it.isDigit() || it == '.' }) {
                val ip = InetAddress.getByName(addr).address // a literal: nothing is looked up
                byteArrayOf(if (ip.size == 4) 0x01 else 0x04) + ip
            } else byteArrayOf(0x03, addr.length.toByte()) + addr.toByteArray()
    }

    private var udpSocket: DatagramSocket? = null
    private val _running = AtomicBoolean(false)

    /** Port and address the relay listens on. */
    fun getBoundPort(): Int = udpSocket?.localPort ?: 0
    fun getBoundAddress(): InetAddress = InetAddress.getByName("127.0.0.1")

    /** Address of the most recent client, used for replies. */
    @Volatile private var lastClientAddr: InetAddress? = null
    @Volatile private var lastClientPort: Int = 0

    /** Deliver an incoming SOCKS5 UDP response frame to the last client. */
    fun deliverIncoming(socks5Frame: ByteArray) {
        val sock = udpSocket ?: return
        val addr = lastClientAddr ?: return
        val port = lastClientPort
        if (port <= 0) return
        try {
            sock.send(DatagramPacket(socks5Frame, socks5Frame.size, addr, port))
        } catch (e: Exception) {
            // send errors are ignored
        }
    }
    private var executor: ExecutorService? = null

    /** Per-destination direct UDP sessions, reused across datagrams. */
    private data class BypassSession(
        val socket: java.net.DatagramSocket,
        val destAddr: InetAddress,
        val destPort: Int,
        @Volatile var lastUsed: Long = System.currentTimeMillis()
    )
    private val bypassSessions = java.util.concurrent.ConcurrentHashMap<String, BypassSession>()

    fun start(): Boolean {
        if (_running.get()) return true
        try {
            val socket = DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress("127.0.0.1", 0)) // kernel picks port
            }
            udpSocket = socket
            _running.set(true)
            val service = java.util.concurrent.Executors.newCachedThreadPool { r ->
                Thread(r, "UdpRelay-Worker").apply { isDaemon = true }
            }
            executor = service
            service.submit {
                Log.i(TAG, "UDP relay listening on 127.0.0.1:${socket.localPort}")
                val buf = ByteArray(MAX_UDP_PACKET)
                while (_running.get() && !socket.isClosed) {
                    try {
                        val packet = DatagramPacket(buf, buf.size)
                        socket.receive(packet)
                        val data = buf.copyOf(packet.length)
                        val srcAddr = packet.address
                        val srcPort = packet.port
                        service.submit { handleDatagram(data, srcAddr, srcPort) }
                    } catch (_: IOException) {
                        // the loop condition ends the loop once stopped or closed
                    }
                }
                Log.i(TAG, "UDP relay receive loop exited")
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start UDP relay: ${e.message}")
            _running.set(false)
            return false
        }
    }

    fun stop() {
        if (!_running.compareAndSet(true, false)) return
        // close all bypass sessions
        for ((_, session) in bypassSessions) {
            try { session.socket.close() } catch (_: Exception) {}
        }
        bypassSessions.clear()
        try { udpSocket?.close() } catch (_: Exception) {}
        udpSocket = null
        try { executor?.shutdownNow() } catch (_: Exception) {}
        executor = null
        Log.i(TAG, "UDP relay stopped")
    }

    /**
     * Parse an incoming SOCKS5 UDP datagram and dispatch based on the request.
     */
    private fun handleDatagram(data: ByteArray, clientAddr: InetAddress, clientPort: Int) {
        try {
            if (data.size < 10) {
                Log.d(TAG, "Datagram too short: ${data.size}")
                return
            }
            val frag = data[2].toInt() and 0xFF
            if (frag != 0) {
                // fragments are not supported
                Log.d(TAG, "Fragmented UDP datagram (frag=$frag) — dropping")
                return
            }
            val atyp = data[3].toInt() and 0xFF
            val (dstAddr, portOff) = when (atyp) {
                0x01 -> { // IPv4
                    if (data.size < 10) return
                    val addr = "${data[4].toInt() and 0xFF}.${data[5].toInt() and 0xFF}.${data[6].toInt() and 0xFF}.${data[7].toInt() and 0xFF}"
                    addr to 8
                }
                0x03 -> { // Domain name
                    val len = data[4].toInt() and 0xFF
                    if (data.size < 5 + len + 2) return
                    val addr = String(data, 5, len, Charsets.UTF_8)
                    addr to (5 + len)
                }
                0x04 -> { // IPv6
                    if (data.size < 22) return
                    val addr = (0 until 16 step 2).joinToString(":") {
                        "%02x%02x".format(data[4 + it].toInt() and 0xFF, data[5 + it].toInt() and 0xFF)
                    }
                    addr to 20
                }
                else -> {
                    Log.d(TAG, "Unknown ATYP: $atyp")
                    return
                }
            }

            val dstPort = ((data[portOff].toInt() and 0xFF) shl 8) or (data[portOff + 1].toInt() and 0xFF)
            val payload = data.copyOfRange(portOff + 2, data.size)

            // Track client address for replies
            lastClientAddr = clientAddr
            lastClientPort = clientPort

            when {
                // DNS goes over TCP via dnsRelay
                dstPort == DNS_PORT -> handleDnsQuery(payload, dstAddr, dstPort, clientAddr, clientPort)
                // QUIC is answered with version negotiation
                dstPort == QUIC_PORT -> handleQuicReject(payload, dstAddr, dstPort, clientAddr, clientPort)
                // all other UDP goes through the proxy or a direct bypass socket
                else -> handleUdpBypass(payload, dstAddr, dstPort, clientAddr, clientPort)
            }
        } catch (e: Exception) {
            Log.d(TAG, "handleDatagram error: ${e.message}")
        }
    }

    /**
     * DNS query relay over TCP via DnsOverTcpRelay, then send response back as
     * SOCKS5 UDP frame.
     */
    private fun handleDnsQuery(
        query: ByteArray,
        dnsServer: String,
        dnsPort: Int,
        clientAddr: InetAddress,
        clientPort: Int
    ) {
        val response = dnsRelay.resolve(query, dnsServer, dnsPort)
        // Build SOCKS5 UDP header for response
        val atypBytes = socksAddress(dnsServer)
        val header = ByteArray(5 + atypBytes.size + response.size)
        header[0] = 0; header[1] = 0 // RSV
        header[2] = 0 // FRAG
        System.arraycopy(atypBytes, 0, header, 3, atypBytes.size) // ATYP + DST.ADDR
        header[3 + atypBytes.size] = (dnsPort shr 8).toByte()
        header[4 + atypBytes.size] = (dnsPort and 0xFF).toByte()
        System.arraycopy(response, 0, header, 5 + atypBytes.size, response.size)

        udpSocket?.send(DatagramPacket(header, header.size, clientAddr, clientPort))
    }

    /**
     * Replies to a QUIC packet (UDP:443) with a Version Negotiation packet built by
     * QuicVersionNegotiation. Nothing is sent when no packet can be built.
     */
    private fun handleQuicReject(
        payload: ByteArray,
        dstAddr: String,
        dstPort: Int,
        clientAddr: InetAddress,
        clientPort: Int
    ) {
        val vn = QuicVersionNegotiation
            .buildVersionNegotiation(payload) ?: return // nothing to send

        // Build SOCKS5 UDP response header with the request's destination address and port.
        val atypBytes = socksAddress(dstAddr)
        val header = ByteArray(5 + atypBytes.size + vn.size)
        header[0] = 0; header[1] = 0
        header[2] = 0
        System.arraycopy(atypBytes, 0, header, 3, atypBytes.size)
        header[3 + atypBytes.size] = (dstPort shr 8).toByte()
        header[4 + atypBytes.size] = (dstPort and 0xFF).toByte()
        System.arraycopy(vn, 0, header, 5 + atypBytes.size, vn.size)

        udpSocket?.send(DatagramPacket(header, header.size, clientAddr, clientPort))
    }

    /**
     * Forward non-DNS UDP through UdpOverTcpClient when it is connected. If that is
     * unavailable or the send fails, fall back to a protected direct socket per
     * destination; without a vpnService the datagram is dropped.
     */
    private fun handleUdpBypass(
        payload: ByteArray,
        dstAddr: String, dstPort: Int,
        clientAddr: InetAddress, clientPort: Int
    ) {
        // Try the UDP-over-TCP proxy first
        val client = udpOverTcp
        if (client != null && client.isConnected()) {
            if (client.sendUdp(dstAddr, dstPort, payload)) {
                Log.d(TAG, "UDP via proxy: ${payload.size}B → $dstAddr:$dstPort")
                return
            }
            Log.w(TAG, "UDP proxy send failed, falling back to bypass")
        }
        val vs = vpnService
        if (vs == null) {
            Log.d(TAG, "UDP drop: no proxy or vpnService for $dstAddr:$dstPort")
            return
        }
        // Reuse the existing bypass session for this destination.
        val key = "$dstAddr:$dstPort"
        val session = bypassSessions.getOrPut(key) {
            try {
                val addr = InetAddress.getByName(dstAddr)
                val sock = DatagramSocket()
                vs.protect(sock)
                sock.soTimeout = 0
                val newSession = BypassSession(sock, addr, dstPort)
                Log.i(TAG, "UDP bypass: new session $key (protected, persistent)")
                executor?.submit { readBypassResponses(sock, dstAddr, dstPort, clientAddr, clientPort, key) }
                newSession
            } catch (e: Exception) {
                Log.w(TAG, "UDP bypass session create failed for $key: ${e.message}")
                return
            }
        }
        try {
            session.lastUsed = System.currentTimeMillis()
            session.socket.send(DatagramPacket(payload, payload.size, session.destAddr, session.destPort))
        } catch (e: Exception) {
            Log.w(TAG, "UDP bypass send failed for $key: ${e.message}")
            bypassSessions.remove(key)
            try { session.socket.close() } catch (_: Exception) {}
        }
    }

    /** Read loop for a bypass DatagramSocket. Forwards responses to the client as
     *  SOCKS5 frames until the relay stops, the socket closes or the session has
     *  been idle for more than 60s. */
    private fun readBypassResponses(
        sock: DatagramSocket,
        origDstAddr: String, origDstPort: Int,
        clientAddr: InetAddress, clientPort: Int,
        sessionKey: String
    ) {
        val buf = ByteArray(MAX_UDP_PACKET)
        try {
            while (_running.get() && !sock.isClosed) {
                try {
                    val resp = DatagramPacket(buf, buf.size)
                    sock.soTimeout = 30_000
                    sock.receive(resp)
                    val respData = buf.copyOf(resp.length)
                    // The frame carries the response's source address and port.
                    val respAddrStr = resp.address?.hostAddress ?: origDstAddr
                    val respPort = resp.port
                    val atypBytesResp = try {
                        socksAddress(respAddrStr)
                    } catch (_: Exception) {
                        socksAddress(origDstAddr)
                    }
                    val hdr = ByteArray(5 + atypBytesResp.size + respData.size).apply {
                        this[0] = 0; this[1] = 0; this[2] = 0
                        System.arraycopy(atypBytesResp, 0, this, 3, atypBytesResp.size)
                        this[3 + atypBytesResp.size] = (respPort shr 8).toByte()
                        this[4 + atypBytesResp.size] = (respPort and 0xFF).toByte()
                        System.arraycopy(respData, 0, this, 5 + atypBytesResp.size, respData.size)
                    }
                    val out = udpSocket ?: break
                    out.send(DatagramPacket(hdr, hdr.size,
                        lastClientAddr ?: clientAddr,
                        lastClientPort.takeIf { it > 0 } ?: clientPort))
                } catch (e: java.net.SocketTimeoutException) {
                    // Keep loop alive if session still in map; close if idle > 60s.
                    val session = bypassSessions[sessionKey] ?: break
                    if (System.currentTimeMillis() - session.lastUsed > SESSION_TIMEOUT_MS) {
                        Log.i(TAG, "UDP bypass session $sessionKey idle timeout — closing")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            if (_running.get()) Log.d(TAG, "Bypass reader error for $sessionKey: ${e.message}")
        } finally {
            bypassSessions.remove(sessionKey)
            try { sock.close() } catch (_: Exception) {}
            Log.d(TAG, "UDP bypass session $sessionKey closed")
        }
    }
}
