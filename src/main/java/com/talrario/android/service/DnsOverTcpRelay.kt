package com.talrario.android.service

import android.util.Log
import com.talrario.android.util.FileLogger
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * DNS relay: answers DNS queries received over UDP and over 2-byte
 * length-framed TCP on [Server]'s listen port, forwarding them as
 * DNS-over-TCP through the upstream SOCKS5 proxy at
 * [upstreamHost]:[upstreamPort].
 *
 * Both listen paths terminate in [resolve]:
 *   * AAAA and HTTPS/SVCB are answered locally with NOERROR/0 when
 *     [blockAaaa] is set.
 *   * Type-A queries for RU-direct domains may be resolved via the system
 *     resolver ([localRuResolve]).
 *   * Everything else is cached in [DnsResponseCache]; in-flight dedupe via
 *     [inflightLocks] collapses concurrent requests for the same key onto
 *     one upstream lookup.
 */
class DnsOverTcpRelay(
    private val upstreamHost: String = "127.0.0.1",
    private val upstreamPort: Int,
    /**
     * When true, [resolve] answers AAAA (and HTTPS/SVCB) queries locally
     * with NOERROR/0 instead of tunnelling them to the resolver.
     */
    private val blockAaaa: Boolean = true,
    /**
     * When true, type-A queries for domains matching [DnsPolicy.isRuDirectDomain]
     * are resolved locally via the system resolver instead of being tunnelled
     * to [DEFAULT_DNS_SERVER].
     */
    private val localRuResolve: Boolean = true,
    /** Resolver for RU-direct names; null uses [DnsPolicy.resolveViaSystem]. */
    private val localResolver: ((String) -> List<ByteArray>)? = null,
) {
    private val dnsCache = DnsResponseCache()
    /**
     * Per-cache-key mutex: while one request is resolving upstream for a
     * given (qname, qtype), follow-ups wait then read from cache instead of
     * opening a second socket.
     */
    private val inflightLocks = ConcurrentHashMap<String, Any>()
    private val rxTotal = AtomicLong()

    companion object {
        private const val TAG = "DnsOverTcpRelay"
        private const val DNS_PORT = 53
        private const val MAX_TCP_DNS_MESSAGE = 4096
        /** Default upstream resolver reached through the tunnel. */
        private const val DEFAULT_DNS_SERVER = "8.8.8.8"
        const val DNS_RELAY_PORT = 5354
        private const val TCP_IDLE_TIMEOUT_MS = 60_000

        private const val DNS_TIMEOUT_MS = 5000
        private const val QTYPE_AAAA = 28

        /** Log every Nth relay rx after the first — enough to see traffic without flooding logcat. */
        private const val RX_LOG_SAMPLE = 100

        /** Thread-safe guard: only one DNS relay per port in this JVM. */
        private val liveServers = java.util.Collections.synchronizedMap(
            mutableMapOf<Int, Server>(),
        )

        /** Question qtype of [message]; delegates to [DnsPolicy.qtype]. */
        fun qtype(message: ByteArray): Int = DnsPolicy.qtype(message)

        /**
         * Empty reply: NOERROR, ANCOUNT/NSCOUNT/ARCOUNT=0, question section
         * preserved. The client then proceeds without that record type.
         */
        fun buildEmptyNoError(query: ByteArray): ByteArray {
            if (query.size < 12) {
                return buildMalformedServFail(query)
            }
            // Copying the whole query keeps the TXID and question section, which clients match
            // against their outstanding request.
            val resp = query.copyOf()
            // 0x81 sets QR and RD; OPCODE, AA and TC stay zero.
            resp[2] = 0x81.toByte() // QR=1, RD=1
            resp[3] = 0x80.toByte() // RA=1, RCODE=0 (NOERROR)
            resp[6] = 0 // ANCOUNT
            resp[7] = 0
            resp[8] = 0 // NSCOUNT
            resp[9] = 0
            resp[10] = 0 // ARCOUNT
            resp[11] = 0
            return resp
        }

        /** SERVFAIL for queries too short to hold a DNS header; echoes the TXID when present. */
        private fun buildMalformedServFail(query: ByteArray): ByteArray {
            // Header-only SERVFAIL: flags 0x80 0x02 set QR and RCODE=2 with all counts zero, since
            // no question can be echoed from a short query.
            val resp = byteArrayOf(0, 0, 0x80.toByte(), 0x02, 0, 0, 0, 0, 0, 0, 0, 0)
            if (query.size >= 2) {
                resp[0] = query[0]
                resp[1] = query[1]
            }
            return resp
        }
    }

    /**
     * Resolve a DNS query via SOCKS5 `CONNECT` to [dnsServer]:[dnsPort]
     * through the upstream SOCKS5, always as DNS-over-TCP.
     *
     * Type-A queries for RU domains ([localRuResolve]) resolve via the local
     * system resolver first; if that yields nothing the query goes through
     * the tunnel.
     *
     * Responses are cached per (qname, qtype); AAAA is answered locally when
     * [blockAaaa] is set. Defaults to [DEFAULT_DNS_SERVER] / port 53.
     */
    fun resolve(
        query: ByteArray,
        dnsServer: String = DEFAULT_DNS_SERVER,
        dnsPort: Int = DNS_PORT,
    ): ByteArray {
        // Short-circuit AAAA before any tunnel round-trip. See [blockAaaa].
        if (blockAaaa && DnsPolicy.qtype(query) == QTYPE_AAAA) {
            Log.d(TAG, "AAAA query answered with NOERROR/0 (no IPv6 on this transport)")
            return buildEmptyNoError(query)
        }
        // Block HTTPS/SVCB (qtype 65) early if configured
        if (blockAaaa && DnsPolicy.qtype(query) == 65) {
            return buildEmptyNoError(query)
        }
        // RU direct type-A: local system resolver (see [localRuResolve]).
        if (localRuResolve && DnsPolicy.qtype(query) == 1) {
            val qname = DnsPolicy.qname(query)
            if (qname != null && DnsPolicy.isRuDirectDomain(qname)) {
                val ips = try {
                    val r = localResolver ?: DnsPolicy::resolveViaSystem
                    // Only 4-byte entries are kept, so IPv6 addresses from the resolver never
                    // reach the A response.
                    r(qname).filter { it.size == 4 }
                } catch (e: Exception) {
                    FileLogger.w(TAG, "local RU resolve threw for $qname: ${e.message}")
                    emptyList()
                }
                if (ips.isNotEmpty()) {
                    // A null response means the query could not be answered from these IPs;
                    // control then falls through to the tunnel like an empty result.
                    val response = DnsPolicy.buildAResponse(query, ips)
                    if (response != null) {
                        FileLogger.i(TAG, "local RU resolve: $qname → ${ips.size} ip (system DNS, direct)")
                        return response
                    }
                }
                // Local resolve failed — fall through to the tunnel.
                FileLogger.w(TAG, "local RU resolve empty for $qname — falling back to tunnel 8.8.8.8")
            }
        }
        // Key includes dnsServer, so the same name asked of two resolvers is cached separately; a
        // null key (unparseable qname/qtype) bypasses cache and dedupe entirely.
        val ck = dnsCache.key(DnsPolicy.qname(query), DnsPolicy.qtype(query), dnsServer)
        if (ck != null) {
            dnsCache.get(ck, query)?.let { return it }
            // The lock object is shared only while some thread is inside; removing it in finally
            // means a waiter that arrives after removal creates a fresh lock, so dedupe is
            // best-effort rather than strict.
            val lock = inflightLocks.computeIfAbsent(ck) { Any() }
            try {
                synchronized(lock) {
                    // Re-check under the lock: a thread that waited behind the first resolver
                    // finds the answer already cached and skips its own tunnel round-trip.
                    dnsCache.get(ck, query)?.let { return it }
                    val resp = lookupThroughTunnel(query, dnsServer, dnsPort)
                    // SERVFAIL replies from lookupThroughTunnel are passed to put as well, so
                    // whether failures are cached depends on DnsResponseCache.
                    dnsCache.put(ck, resp)
                    return resp
                }
            } finally {
                inflightLocks.remove(ck)
            }
        }
        // No cache key — query upstream uncached.
        return lookupThroughTunnel(query, dnsServer, dnsPort)
    }

    /**
     * One DNS lookup over the upstream SOCKS5 TCP tunnel. Upstream socket
     * uses [DNS_TIMEOUT_MS] on both connect and read; failures return
     * SERVFAIL. No cache read/write here — see [resolve].
     */
    private fun lookupThroughTunnel(
        query: ByteArray,
        dnsServer: String,
        dnsPort: Int,
    ): ByteArray {
        var sock: Socket? = null
        try {
            FileLogger.i(
                TAG,
                "resolve: SOCKS5 $upstreamHost:$upstreamPort " +
                    "\u2192 $dnsServer:$dnsPort qlen=${query.size}",
            )
            val socket = Socket()
            sock = socket
            // Without a read timeout a silent proxy would block this worker thread indefinitely in
            // readFully.
            socket.soTimeout = DNS_TIMEOUT_MS // SO_RCVTIMEO \u2014 protects readFully()
            socket.connect(InetSocketAddress(upstreamHost, upstreamPort), DNS_TIMEOUT_MS)

            val inp: InputStream = socket.getInputStream()
            val out: OutputStream = socket.getOutputStream()

            out.write(byteArrayOf(0x05, 0x01, 0x00)) // VER=5, NMETHODS=1, NO_AUTH
            out.flush()
            val resp = ByteArray(2)
            readFully(inp, resp)
            // Only NO_AUTH is offered; any other method selection by the proxy ends the lookup as
            // SERVFAIL.
            if (resp[0].toInt() != 0x05 || resp[1].toInt() != 0x00) {
                Log.w(TAG, "Upstream SOCKS5 handshake failed")
                return buildServFail(query)
            }

            // IPv4 only for DNS upstream: the CONNECT request uses ATYP=IPv4.
            val octets = dnsServer.split(".")
            if (octets.size != 4) {
                Log.w(TAG, "DNS server '$dnsServer' is not an IPv4 literal — cannot use SOCKS5 ATYP=IPv4")
                return buildServFail(query)
            }
            val ipBytes = try {
                octets.map { octet ->
                    val value = octet.toInt()
                    if (value !in 0..255) throw NumberFormatException("octet out of range: $value")
                    value.toByte()
                }.toByteArray()
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Invalid IPv4 DNS server '$dnsServer': ${e.message}")
                return buildServFail(query)
            }

            // VER=5, CMD=CONNECT, RSV=0, ATYP=IPv4
            out.write(byteArrayOf(
                0x05, 0x01, 0x00, 0x01,
                ipBytes[0], ipBytes[1], ipBytes[2], ipBytes[3],
                (dnsPort shr 8).toByte(), (dnsPort and 0xFF).toByte(),
            ))
            out.flush()

            // The reply is read as a fixed 10 bytes, which matches only an IPv4 bound address;
            // other ATYP lengths would misalign the following DNS length prefix.
            val connResp = ByteArray(10) // VER REP RSV ATYP BND.ADDR(4) BND.PORT(2)
            readFully(inp, connResp)
            if (connResp[1].toInt() != 0x00) {
                Log.w(TAG, "SOCKS5 CONNECT to $dnsServer:$dnsPort failed: rep=${connResp[1]}")
                return buildServFail(query)
            }

            // TCP DNS: 2-byte length prefix (RFC 1035 §4.2.2)
            out.write(byteArrayOf((query.size shr 8).toByte(), (query.size and 0xFF).toByte()))
            out.write(query)
            out.flush()

            val lenBytes = ByteArray(2)
            readFully(inp, lenBytes)
            val respLen = ((lenBytes[0].toInt() and 0xFF) shl 8) or (lenBytes[1].toInt() and 0xFF)
            // A 16-bit prefix is never above 65535, so this rejects only a zero length.
            if (respLen <= 0 || respLen > 65535) {
                Log.w(TAG, "Invalid DNS response length: $respLen")
                return buildServFail(query)
            }

            val dnsResponse = ByteArray(respLen)
            readFully(inp, dnsResponse)
            return dnsResponse
        } catch (e: Exception) {
            FileLogger.w(
                TAG,
                "DNS resolve failed (SOCKS5=$upstreamHost:$upstreamPort): " +
                    "${e.javaClass.simpleName}: ${e.message}",
            )
            return buildServFail(query)
        } finally {
            try { sock?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Build a DNS SERVFAIL (RCODE=2) header-only response with the caller's
     * TXID preserved. Returned whenever the SOCKS5 upstream is unreachable
     * or returns garbage.
     */
    private fun buildServFail(query: ByteArray): ByteArray {
        if (query.size < 12) {
            // Malformed \u2014 can't echo TXID, return minimal header with SERVFAIL.
            return byteArrayOf(0, 0, 0x80.toByte(), 0x02, 0, 0, 0, 0, 0, 0, 0, 0)
        }
        val resp = ByteArray(12)
        System.arraycopy(query, 0, resp, 0, 2)  // echo TXID
        // QR=1 (response), OPCODE=0, AA=0, TC=0, RD=1 \u2192 0x81
        resp[2] = 0x81.toByte()
        // RA=1, Z=0, RCODE=2 (SERVFAIL) \u2192 0x82
        resp[3] = 0x82.toByte()
        // QDCOUNT is echoed but the question itself is not copied, so the reply claims questions
        // it does not carry.
        resp[4] = query[4] // QDCOUNT high
        resp[5] = query[5] // QDCOUNT low
        // ANCOUNT / NSCOUNT / ARCOUNT all stay at 0 (initial zeros)
        return resp
    }

    /**
     * Throws on EOF instead of returning a short buffer, so a truncated reply lands in the catch
     * and becomes SERVFAIL.
     */
    private fun readFully(inp: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = inp.read(buf, off, buf.size - off)
            if (n < 0) throw java.io.IOException(
                "EOF while reading ${buf.size} bytes (got $off)"
            )
            off += n
        }
    }

    /**
     * Thread-based DNS relay server on [listenPort] (UDP and length-framed TCP).
     *
     * Call [stop] on disconnect to interrupt the threads.
     */
    inner class Server(private val listenPort: Int = DNS_RELAY_PORT) {
        @Volatile private var running = false
        private var socket: DatagramSocket? = null
        private var tcpSocket: java.net.ServerSocket? = null
        private var acceptThread: Thread? = null
        private var tcpAcceptThread: Thread? = null

        fun start() {
            // Re-arm every start(): a prior stop() leaves running=false, which would
            // immediately end the accept loop after bindWithRetry.
            running = true
            val s = bindWithRetry()
            // Without a timeout receive() would block forever and the loop would not see
            // running=false until close().
            s.soTimeout = 1000 // 1 s \u2014 lets the thread check [running] periodically
            socket = s
            // Registered after binding so forceReleasePort in a later start() can find and stop
            // this instance.
            liveServers[listenPort] = this
            FileLogger.i(TAG, "relay server bound on 127.0.0.1:$listenPort \u2192 SOCKS5:$upstreamPort")

            startTcpListener()

            // Accept loop
            acceptThread = Thread {
                // Reused across packets; each query is copied out before the next receive
                // overwrites it. Datagrams over 512 bytes are truncated to this size.
                val buf = ByteArray(512)
                while (running) {
                    val pkt = DatagramPacket(buf, buf.size)
                    try {
                        s.receive(pkt)
                    } catch (_: java.net.SocketTimeoutException) {
                        continue
                    } catch (e: Exception) {
                        if (running) FileLogger.w(TAG, "relay receive error: ${e.message}")
                        break
                    }

                    // Per-request handler thread — socket blocks don't block the accept loop
                    val queryData = buf.copyOf(pkt.length)
                    val clientAddr = pkt.address
                    val clientPort = pkt.port

                    val queryN = rxTotal.incrementAndGet()
                    if (queryN == 1L || queryN % RX_LOG_SAMPLE == 0L) {
                        FileLogger.i(
                            TAG,
                            "relay rx #$queryN: ${queryData.size} bytes from $clientAddr:$clientPort " +
                                "(cache hits=${dnsCache.hits} misses=${dnsCache.misses})",
                        )
                    }

                    // One unbounded thread per datagram; a burst of queries creates a burst of
                    // threads, each living up to the tunnel timeouts.
                    Thread {
                        val response = resolve(queryData)
                        try {
                            val out = DatagramPacket(response, response.size, clientAddr, clientPort)
                            // Reads the field rather than s, so after stop() nulls nothing but
                            // closes the socket, late replies fail in send and are only logged.
                            socket?.send(out)
                        } catch (e: Exception) {
                            FileLogger.w(TAG, "relay send error: ${e.message}")
                        }
                    }.apply {
                        isDaemon = true
                        name = "dns-relay-worker"
                    }.start()
                }
            }.apply {
                isDaemon = true
                name = "dns-relay-server"
                start()
            }

            Log.i(TAG, "DNS relay server started on 127.0.0.1:$listenPort \u2192 SOCKS5:$upstreamPort")
        }

        /**
         * 2-byte length-framed DNS-over-TCP on [listenPort].
         *
         * Answers `dig +tcp` and TCP-preferring stubs. Same length-prefix
         * framing as [resolve]'s tunnel side (RFC 1035 §4.2.2). A bind failure
         * only disables this TCP path; the UDP listener keeps running.
         */
        private fun startTcpListener() {
            // TCP failure returns early without touching the UDP socket, which was bound before
            // this call.
            val srv = try {
                java.net.ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort))
                }
            } catch (e: java.net.BindException) {
                // Raced by a leaked prior listener (rapid reconnect). Free + retry.
                forceReleasePort()
                // Gives the closed socket a moment to release the port before binding again.
                Thread.sleep(150)
                try {
                    // Retry binds without reuseAddress, unlike the first attempt.
                    java.net.ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress())
                } catch (e2: Exception) {
                    FileLogger.w(TAG, "relay TCP bind failed on :$listenPort (${e2.message}) \u2014 dns-out raw-relay path unavailable")
                    return
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "relay TCP bind failed on :$listenPort (${e.message}) \u2014 dns-out raw-relay path unavailable")
                return
            }
            srv.soTimeout = 1000 // lets the accept thread observe [running] (mirrors UDP path)
            tcpSocket = srv
            FileLogger.i(TAG, "relay TCP listener bound on 127.0.0.1:$listenPort (dns-out raw relay)")

            tcpAcceptThread = Thread {
                while (running) {
                    val conn = try {
                        srv.accept()
                    } catch (_: java.net.SocketTimeoutException) {
                        continue
                    } catch (e: Exception) {
                        if (running) FileLogger.w(TAG, "relay TCP accept error: ${e.message}")
                        break
                    }
                    Thread { handleTcpConnection(conn) }.apply {
                        isDaemon = true
                        name = "dns-relay-tcp"
                        start()
                    }
                }
            }.apply {
                isDaemon = true
                name = "dns-relay-tcp-accept"
                start()
            }
        }

        /** Serve length-framed DNS queries over one TCP connection. */
        private fun handleTcpConnection(conn: Socket) {
            try {
                // Each idle connection is closed after 60 s; the resulting SocketTimeoutException
                // is treated as normal below.
                conn.soTimeout = TCP_IDLE_TIMEOUT_MS
                conn.tcpNoDelay = true
                val inp = conn.getInputStream()
                val out = conn.getOutputStream()
                val lenBuf = ByteArray(2)
                while (running) {
                    // A clean EOF between messages ends the connection quietly; the client closing
                    // is the normal end.
                    if (!readTcpFully(inp, lenBuf)) break
                    val qLen = ((lenBuf[0].toInt() and 0xFF) shl 8) or (lenBuf[1].toInt() and 0xFF)
                    // qLen <= MAX_TCP_DNS_MESSAGE also guards against pathological large allocations.
                    if (qLen <= 0 || qLen > MAX_TCP_DNS_MESSAGE) break
                    val query = ByteArray(qLen)
                    if (!readTcpFully(inp, query)) break

                    val rxN = rxTotal.incrementAndGet()
                    if (rxN == 1L || rxN % RX_LOG_SAMPLE == 0L) {
                        FileLogger.i(
                            TAG,
                            "relay tcp rx #$rxN: $qLen bytes " +
                                "(cache hits=${dnsCache.hits} misses=${dnsCache.misses})",
                        )
                    }
                    val response = resolve(query) // cache + local-RU + tunnel, same as UDP
                    // Responses are not bounded; one over 65535 bytes would have a prefix that
                    // wraps and desynchronise the client.
                    val rl = response.size
                    out.write((rl shr 8) and 0xFF)
                    out.write(rl and 0xFF)
                    out.write(response)
                    out.flush()
                }
            } catch (_: java.net.SocketTimeoutException) {
                // idle — normal
            } catch (e: Exception) {
                if (running) Log.d(TAG, "relay TCP connection ended: ${e.message}")
            } finally {
                try { conn.close() } catch (_: Exception) {}
            }
        }

        /** Read exactly buf.size bytes or return false on EOF. */
        private fun readTcpFully(inp: java.io.InputStream, buf: ByteArray): Boolean {
            var off = 0
            while (off < buf.size) {
                val n = inp.read(buf, off, buf.size - off)
                if (n < 0) return false
                off += n
            }
            return true
        }

        /** Stop the relay — interrupts the accept threads and closes the sockets. */
        fun stop() {
            // Mark stopped FIRST so the accept loop exits even if close() hasn't raised
            // SocketException yet (soTimeout is the 1 s backstop).
            running = false
            try {
                // Only removes its own entry so a newer Server registered on the same port is not
                // dropped from the map.
                if (liveServers[listenPort] === this) {
                    liveServers.remove(listenPort)
                }
            } catch (_: Exception) {
            }
            // Closing the sockets makes blocked receive()/accept() throw, which ends the loops
            // faster than the 1 s timeout.
            try { socket?.close() } catch (_: Exception) {}
            try { tcpSocket?.close() } catch (_: Exception) {}
            acceptThread?.interrupt()
            tcpAcceptThread?.interrupt()
            Log.i(TAG, "DNS relay server stopped")
        }

        /** Close any process-global leaked relay bound to [listenPort] (rapid reconnect). */
        private fun forceReleasePort() {
            try {
                val leaked = liveServers.remove(listenPort)
                // Skips self so a restart of the same instance does not recurse into its own
                // stop().
                if (leaked != null && leaked !== this) leaked.stop()
            } catch (_: Exception) {
            }
        }

        private fun bindWithRetry(): DatagramSocket {
            // Clears any prior relay on this port before the first attempt; the second call
            // handles a registration that appeared meanwhile.
            forceReleasePort()
            return try {
                DatagramSocket(listenPort, InetAddress.getLoopbackAddress())
            } catch (e: java.net.BindException) {
                forceReleasePort()
                Thread.sleep(150)
                // A second BindException is not caught here and propagates out of start() after
                // running was already set true.
                DatagramSocket(listenPort, InetAddress.getLoopbackAddress())
            }
        }
    }
}
