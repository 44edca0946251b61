/*
 * Runs a SOCKS5 proxy on a local port and passes each outbound socket to VpnService.protect, so
 * relayed traffic leaves outside the VPN's own tunnel. start() launches a daemon accept thread
 * that hands each client to a cached pool. handleClient answers the no-auth greeting, parses the
 * request, connects a protected socket, then relays bytes both ways, with one direction on a
 * second pool task. The running flag and liveSockets are shared by the accept thread, the workers
 * and stop(). stop() closes every tracked socket and the pool so pending I/O unblocks.
 */
package com.talrario.android.service

import android.net.VpnService
import android.util.Log
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ProtectingProxy(private val vpnService: VpnService, private val listenPort: Int = PROXY_PORT) {

    companion object {
        private const val TAG = "ProtectingProxy"
        const val PROXY_PORT = 10807
        private const val BUF_SIZE = 32768
        private const val CONNECT_TIMEOUT_MS = 10000
    }

    /**
     * Volatile so the accept thread sees stop() clearing it; it is also used to silence the accept
     * error that stop() itself causes.
     */
    @Volatile
    private var running = false
    private var serverSocket: ServerSocket? = null
    private var executor: ExecutorService? = null
    /**
     * The value returned by incrementAndGet at handler entry is logged as the active count.
     */
    private val activeConnections = AtomicInteger(0)
    // Track all live sockets so stop() can force-close them and unblock pending I/O.
    // A concurrent set is required: accept thread adds, worker threads remove.
    private val liveSockets: MutableSet<Socket> =
        Collections.newSetFromMap<Socket>(java.util.concurrent.ConcurrentHashMap())

    fun start() {
        if (running) return
        running = true
        activeConnections.set(0)
        // Cached pool: each client and each relay direction gets a thread on demand; daemon
        // threads do not keep the process alive.
        executor = Executors.newCachedThreadPool { r ->
            Thread(r, "ProtectingProxy").apply { isDaemon = true }
        }
        Thread(::acceptLoop, "ProtectingProxy-accept").apply {
            isDaemon = true
            start()
        }
    }

    private fun acceptLoop() {
        try {
            val ss = ServerSocket()
            ss.reuseAddress = true
            ss.bind(InetSocketAddress("", listenPort))
            serverSocket = ss
            Log.i(TAG, "Protecting SOCKS5 proxy listening on 127.0.0.1:$listenPort")
            while (running) {
                val client = try {
                    ss.accept()
                } catch (e: IOException) {
                    // After stop() closes the server socket, accept throws; running is then false,
                    // so the loop exits without a warning.
                    if (running) Log.w(TAG, "Accept error: ${e.message}")
                    break
                }
                // Registered before hand-off so stop() can close it even if its handler has not
                // started yet.
                liveSockets.add(client)
                try {
                    // If the executor is null or rejects the task, as after shutdownNow, the
                    // client is closed here instead.
                    executor?.execute { handleClient(client) }
                        ?: run { closeQuietly(client) }
                } catch (_: Exception) {
                    closeQuietly(client)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start protecting proxy: ${e.message}")
        }
    }

    private fun handleClient(client: Socket) {
        val connId = activeConnections.incrementAndGet()
        try {
            client.tcpNoDelay = true
            // Wrapped in a buffer unless already buffered, then in DataInputStream for readFully,
            // which throws EOFException on short input instead of returning partial data.
            val cIn = client.getInputStream().let { if (it is BufferedInputStream) it else BufferedInputStream(it, 8192) }.let { DataInputStream(it) }
            val cOut = client.getOutputStream()

            // --- SOCKS5 greeting ---
            val ver = cIn.read()
            if (ver != 5) {
                if (ver != -1) Log.w(TAG, "Not SOCKS5 (version=$ver)")
                return
            }
            val nmethods = cIn.read()
            if (nmethods < 0) return
            // Offered methods are read and discarded; the reply always picks method 0, whatever
            // the client offered.
            if (nmethods > 0) cIn.readFully(ByteArray(nmethods))
            cOut.write(byteArrayOf(5, 0)) // VER=5, METHOD=0 (no auth)
            cOut.flush()

            // --- SOCKS5 request ---
            cIn.read() // VER (should be 5)
            val cmd = cIn.read() // CMD
            cIn.read() // RSV
            val addrType = cIn.read()

            if (cmd < 0 || addrType < 0) return

            // Command 3 gets a success reply and is then held open, command 1 falls through to
            // connect, and anything else gets code 7; for example cmd=2 writes 5,7,0,1 followed by
            // six zeros.
            if (cmd != 3) {
                if (cmd != 1) {
                    cOut.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)) // CMD_NOT_SUPPORTED
                    cOut.flush()
                    return
                }
            } else {
                // UDP ASSOCIATE: reply with 0.0.0.0:0
                cOut.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                cOut.flush()
                // Keep the association open until the client closes the control connection
                try {
                    // Reading until -1 keeps this worker and the control socket alive for as long
                    // as the client holds them; no UDP relay is opened.
                    while (cIn.read() != -1) { /* drain */ }
                } catch (_: Exception) { /* socket closed by client */ }
                return
            }

            val destHost: String
            val destPort: Int
            when (addrType) {
                0x01 -> { // IPv4
                    val buf = ByteArray(4)
                    cIn.readFully(buf)
                    // Bytes are masked to unsigned, so 0xC0 becomes 192 rather than -64.
                    destHost = buf.joinToString(".") { (it.toInt() and 0xFF).toString() }
                }
                0x03 -> { // Domain
                    val len = cIn.read()
                    // A zero length is treated like end of stream, and the connection closes with
                    // no reply.
                    if (len <= 0) return
                    val buf = ByteArray(len)
                    cIn.readFully(buf)
                    destHost = String(buf, Charsets.US_ASCII)
                }
                0x04 -> { // IPv6
                    val buf = ByteArray(16)
                    cIn.readFully(buf)
                    destHost = InetAddress.getByAddress(buf).hostAddress ?: return
                }
                else -> return
            }
            // Port is big-endian: bytes 0x01,0xBB give 256+187=443.
            destPort = (cIn.read() shl 8) or cIn.read()

            // --- Connect to destination (protected socket bypasses VPN TUN) ---
            val remote = Socket()
            try {
                liveSockets.add(remote)
                remote.tcpNoDelay = true
                // Bound before protect() so the underlying socket exists when it is marked; a bind
                // failure is ignored and connect binds it later.
                runCatching { remote.bind(java.net.InetSocketAddress("0.0.0.0", 0)) }
                // A failed protect() is only logged; the connect still proceeds.
                if (!vpnService.protect(remote)) {
                    Log.w(TAG, "protect() failed for $destHost:$destPort")
                }
                try {
                    remote.connect(InetSocketAddress(destHost, destPort), CONNECT_TIMEOUT_MS)
                } catch (e: Exception) {
                    Log.d(TAG, "Connect failed to $destHost:$destPort: ${e.message}")
                    runCatching {
                        cOut.write(byteArrayOf(5, 4, 0, 1, 0, 0, 0, 0, 0, 0)) // HOST_UNREACHABLE
                        cOut.flush()
                    }
                    return
                }

                // --- SOCKS5 success response ---
                val localAddr = remote.localAddress.address
                val localPort = remote.localPort
                val reply = ByteArray(10).apply {
                    this[0] = 5; this[1] = 0; this[2] = 0; this[3] = 1
                    // BND.ADDR is the socket's local address; for a 16-byte IPv6 address only its
                    // last four bytes are copied into the IPv4-typed field.
                    if (localAddr.size >= 4) System.arraycopy(localAddr, localAddr.size - 4, this, 4, 4)
                    // High byte then low: port 50000 gives 0xC3, 0x50.
                    this[8] = (localPort shr 8).toByte()
                    this[9] = (localPort and 0xFF).toByte()
                }
                cOut.write(reply)
                cOut.flush()

                Log.d(TAG, "CONNECT $destHost:$destPort ok (active=$connId)")

                val exec = executor
                // Remote-to-client runs on a pool task and client-to-remote on this thread; each
                // half-closes its destination when its source ends, so the peer sees EOF while the
                // other direction keeps flowing.
                val copyFut = exec?.submit {
                    copyStream(remote.getInputStream(), cOut)
                    runCatching { client.shutdownOutput() }
                }
                copyStream(cIn, remote.getOutputStream())
                runCatching { remote.shutdownOutput() }
                // Waits for the other direction before finally closes remote; if exec was null,
                // copyFut is null and only client-to-remote was relayed.
                runCatching { copyFut?.get() }
            } catch (e: Exception) {
                Log.d(TAG, "handleClient error: ${e.message}")
            } finally {
                liveSockets.remove(remote)
                closeQuietly(remote)
            }
        } catch (e: Exception) {
            Log.d(TAG, "handleClient error: ${e.message}")
        } finally {
            // Runs on every exit, including early protocol returns, so the counter and liveSockets
            // stay balanced.
            activeConnections.decrementAndGet()
            liveSockets.remove(client)
            closeQuietly(client)
        }
    }

    private fun copyStream(src: InputStream, dst: OutputStream) {
        val buf = ByteArray(BUF_SIZE)
        try {
            while (true) {
                val n = src.read(buf)
                // read returns -1 at end of stream; a 0 is also treated as the end.
                if (n <= 0) break
                dst.write(buf, 0, n)
                // Flushed per chunk so small interactive writes reach the peer at once.
                dst.flush()
            }
        } catch (_: Exception) { /* socket closed — normal */ }
    }

    private fun closeQuietly(s: Socket) {
        runCatching { s.close() }
    }

    fun stop() {
        if (!running) return
        running = false
        // Closing the server socket unblocks accept() immediately
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Force-close all active sockets so worker threads unblock from read()
        val snapshot = liveSockets.toList()
        liveSockets.clear()
        for (s in snapshot) closeQuietly(s)
        // shutdownNow interrupts pool threads, but blocked socket reads are released by the closes
        // above, not by the interrupt.
        executor?.shutdownNow()
        executor = null
        Log.i(TAG, "Protecting proxy stopped (closed ${snapshot.size} sockets)")
    }
}
