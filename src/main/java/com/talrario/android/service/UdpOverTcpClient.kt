/*
 * Tunnels UDP datagrams through one TCP connection that is opened with a SOCKS5 handshake, framing
 * each datagram with its destination so the far end can route it. connect() must succeed before
 * sendUdp() does anything; it starts a reader thread that turns incoming frames into onResponse
 * callbacks and a keep-alive thread that writes empty frames. Both threads and sendUdp share the
 * connected flag, and any I/O failure clears it, which stops both loops. Writes from sendUdp and
 * the keep-alive thread lock on the instance so their frames never interleave on the stream.
 */
package com.talrario.android.service

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Client for multiplexed UDP-over-TCP tunneling.
 *
 * Protocol:
 *  1. Connect to the upstream and open a SOCKS5 CONNECT to [proxyPort]
 *  2. Send an empty frame (four zero bytes) every 30s as keep-alive
 *  3. Data: "[4B len][4B ip][2B port][payload]"
 *
 * Key: destination info is prepended to each packet so the proxy can
 * route each UDP datagram individually.
 */
class UdpOverTcpClient(
    private val upstreamHost: String = "",
    private val upstreamPort: Int,
    private val proxyPort: Int = PROXY_PORT
) {

    /**
     * Set only after the whole handshake succeeds, and nulled again by close().
     */
    private var tcpSocket: Socket? = null
    private var tcpOut: OutputStream? = null
    private var tcpIn: InputStream? = null
    /**
     * Once false, sendUdp refuses to send, and the keep-alive and reader loops exit at their next
     * check.
     */
    private val connected = AtomicBoolean(false)

    /** Called when a UDP response comes back: (srcIp, srcPort, data) */
    var onResponse: ((String, Int, ByteArray) -> Unit)? = null

    /**
     * Blocks the calling thread for the handshake and reports every failure as false instead of
     * throwing.
     */
    fun connect(): Boolean {
        try {
            val sock = Socket(upstreamHost, upstreamPort)
            sock.tcpNoDelay = true
            sock.soTimeout = 5000

            val io = sock.getInputStream()
            val os = sock.getOutputStream()

            // SOCKS5 greeting + CONNECT
            os.write(byteArrayOf(0x05, 0x01, 0x00))
            os.flush()
            // The server must answer version 5 and select method 0x00, no authentication.
            val auth = ByteArray(2); io.read(auth)
            if (auth[0] != 0x05.toByte() || auth[1] != 0x00.toByte()) {
                Log.e(TAG, "SOCKS5 handshake failed")
                sock.close(); return false
            }

            val port = proxyPort
            os.write(byteArrayOf(
                0x05, 0x01, 0x00, 0x01,       // CONNECT, ATYP=IP
                *byteArrayOf(),
                (port shr 8).toByte(), (port and 0xFF).toByte()
            ))
            os.flush()

            // A SOCKS5 reply with an IPv4 bound address is 10 bytes; the loop is needed because
            // read may return fewer bytes than asked.
            val resp = ByteArray(10); var off = 0
            while (off < 10) off += io.read(resp, off, 10 - off)
            // The second reply byte is the status code, and only 0 (succeeded) is accepted.
            if (resp[1] != 0x00.toByte()) {
                Log.e(TAG, "SOCKS5 CONNECT failed: rep=${resp[1]}")
                sock.close(); return false
            }

            sock.soTimeout = 0
            tcpSocket = sock; tcpOut = os; tcpIn = io
            // Set before the threads start, because both loops exit at once while the flag is
            // false.
            connected.set(true)

            // Reader thread for responses
            Thread({
                readResponses(io)
            }, "UdpOverTcp-Reader").apply { isDaemon = true }.start()

            // Keep-alive thread
            Thread({
                sendKeepalives()
            }, "UdpOverTcp-Keepalive").apply { isDaemon = true }.start()

            Log.i(TAG, "Connected to UDP proxy via SOCKS5 (${upstreamHost}:${upstreamPort}$proxyPort)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to connect to UDP proxy: ${e.message}")
            return false
        }
    }

    /**
     * Send a UDP datagram to be forwarded through the proxy.
     * Frame: [4B len][4B dstIP][2B dstPort][payload]
     */
    fun sendUdp(destIp: String, destPort: Int, payload: ByteArray): Boolean {
        if (!connected.get()) return false
        try {
            val ipBytes = InetAddress.getByName(destIp).address
            if (ipBytes.size != 4) return false // the frame holds IPv4 only; the caller falls back
            // The length counts address, port and payload but not its own 4-byte prefix, so a
            // 20-byte payload gives len 26 and a 30-byte frame.
            val len = 6 + payload.size

            val frame = ByteArray(4 + len)
            // The length is written big-endian, matching how readResponses decodes it.
            frame[0] = (len shr 24).toByte()
            frame[1] = (len shr 16).toByte()
            frame[2] = (len shr 8).toByte()
            frame[3] = (len and 0xFF).toByte()
            System.arraycopy(ipBytes, 0, frame, 4, 4)
            frame[8] = (destPort shr 8).toByte()
            frame[9] = (destPort and 0xFF).toByte()
            System.arraycopy(payload, 0, frame, 10, payload.size)

            // Shares its lock with sendKeepalives, so a keep-alive's 4 bytes can never land inside
            // a data frame.
            synchronized(this) {
                tcpOut?.write(frame)
                tcpOut?.flush()
            }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "sendUdp failed: ${e.message}")
            // A failed write marks the link dead, which stops the other two threads.
            connected.set(false)
            return false
        }
    }

    private fun sendKeepalives() {
        val ka = byteArrayOf(0, 0, 0, 0)
        while (connected.get()) {
            try {
                // The flag is checked again after waking, since close() may have run during the
                // sleep.
                Thread.sleep(30000)
                if (!connected.get()) break
                synchronized(this) {
                    tcpOut?.write(ka)
                    tcpOut?.flush()
                }
            } catch (_: InterruptedException) { break }
            catch (e: Exception) {
                Log.w(TAG, "Keepalive failed: ${e.message}")
                connected.set(false)
                break
            }
        }
    }

    /**
     * Runs on the reader thread until end of stream, an exception or a cleared flag; the flag is
     * only checked between frames, so a blocked read ends only when the socket closes or data
     * arrives.
     */
    private fun readResponses(input: InputStream) {
        val lenBuf = ByteArray(4)
        try {
            while (connected.get()) {
                // Read 4-byte length
                var off = 0
                while (off < 4) {
                    val n = input.read(lenBuf, off, 4 - off)
                    if (n < 0) return
                    off += n
                }
                // The 4 bytes are read as big-endian into a signed Int, so a prefix with the top
                // bit set yields a negative len.
                val len = ((lenBuf[0].toInt() and 0xFF) shl 24) or
                          ((lenBuf[1].toInt() and 0xFF) shl 16) or
                          ((lenBuf[2].toInt() and 0xFF) shl 8) or
                          (lenBuf[3].toInt() and 0xFF)

                // Frames with an out-of-range length are skipped; their body is read and discarded
                if (len < 6 || len > 65535) {
                    // Masking turns a negative len into its unsigned count, so 0xFFFFFFFF becomes
                    // 4294967295 bytes to skip; a zero-length keep-alive frame skips nothing.
                    if (!discard(input, len.toLong() and 0xFFFFFFFFL)) return
                    continue
                }

                val frame = ByteArray(len)
                off = 0
                while (off < len) {
                    val n = input.read(frame, off, len - off)
                    if (n < 0) return
                    off += n
                }

                // A response body holds 4 bytes of source IPv4, 2 bytes of big-endian port, then
                // the payload.
                val srcIp = "${frame[0].toInt() and 0xFF}.${frame[1].toInt() and 0xFF}." +
                            "${frame[2].toInt() and 0xFF}.${frame[3].toInt() and 0xFF}"
                val srcPort = ((frame[4].toInt() and 0xFF) shl 8) or (frame[5].toInt() and 0xFF)
                val payload = frame.copyOfRange(6, len)

                // The callback runs on the reader thread, so no further frames are read until it
                // returns.
                onResponse?.invoke(srcIp, srcPort, payload)
            }
        } catch (e: Exception) {
            if (connected.get()) Log.w(TAG, "Response reader: ${e.message}")
        } finally {
            // Every exit path marks the link as down, which also ends the keep-alive loop.
            connected.set(false)
        }
    }

    /**
     * Returns false if the stream ends before count bytes are consumed.
     */
    private fun discard(input: InputStream, count: Long): Boolean {
        val buf = ByteArray(4096)
        var remaining = count
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
            if (n < 0) return false
            remaining -= n
        }
        return true
    }

    fun isConnected() = connected.get()

    fun close() {
        // Clearing the flag first keeps the reader from logging the exception that closing the
        // socket causes in its blocked read.
        connected.set(false)
        try { tcpSocket?.close() } catch (_: Exception) {}
        tcpSocket = null; tcpOut = null; tcpIn = null
    }

    companion object {
        private const val TAG = "UdpOverTcpClient"
        const val PROXY_PORT = 7400
    }
}
