package com.talrario.android.service

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loopback UDP responder that answers long-header QUIC packets with a
 * Version Negotiation packet built by [QuicVersionNegotiation].
 */
class QuicVnServer(
    private val port: Int = QUIC_VN_PORT,
) {
    /**
     * Volatile so stop() on another thread sees the socket written by start().
     */
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var thread: Thread? = null
    private val running = AtomicBoolean(false)

    /** Порт фактически занят и цикл крутится — сервер способен ответить на зонд. */
    val isRunning: Boolean get() = running.get()

    /** Starts the responder. False means the port could not be bound. */
    fun start(): Boolean {
        // Idempotent: a second start while running reports success without rebinding.
        if (running.get()) return true
        return try {
            val sock = DatagramSocket(null).apply {
                // Must be set before bind, hence the unbound DatagramSocket(null).
                reuseAddress = true
                bind(InetSocketAddress("127.0.0.1", port))
            }
            socket = sock
            running.set(true)
            // The loop holds its own sock reference, so clearing the field in stop() does not
            // affect it; closing does.
            val t = Thread({
                // One buffer reused for every receive; copyOf trims each datagram so no stale
                // bytes leak into parsing.
                val buf = ByteArray(MAX_DATAGRAM)
                while (running.get() && !sock.isClosed) {
                    try {
                        val dp = DatagramPacket(buf, buf.size)
                        sock.receive(dp)
                        val reply = QuicVersionNegotiation
                            .buildVersionNegotiation(buf.copyOf(dp.length))
                            ?: continue // short-header / garbage: nothing to negotiate
                        // Reply goes back to the sender's address and port.
                        sock.send(DatagramPacket(reply, reply.size, dp.address, dp.port))
                    } catch (_: SocketException) {
                        // close() in stop() unblocks receive with a SocketException; running is
                        // already false then, so the loop ends.
                        if (!running.get()) break // closed on stop()
                    } catch (e: Exception) {
                        // Other errors keep the loop alive and are only logged while running.
                        if (running.get()) Log.d(TAG, "vn loop error: ${e.message}")
                    }
                }
            }, TAG).apply { isDaemon = true }
            t.start()
            thread = t
            Log.i(TAG, "QUIC VN responder listening on 127.0.0.1:$port")
            true
        } catch (e: Exception) {
            // Without the responder, probes to this port get no VN reply.
            Log.w(TAG, "failed to bind 127.0.0.1:$port — QUIC refusals degrade to ICMP refused: ${e.message}")
            running.set(false)
            socket = null
            false
        }
    }

    fun stop() {
        // compareAndSet makes repeated or concurrent stop calls close the socket once.
        if (!running.compareAndSet(true, false)) return
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        thread = null
    }

    companion object {
        private const val TAG = "QuicVnServer"
        /** Default loopback port the responder binds. */
        const val QUIC_VN_PORT = 17443
        /**
         * Largest UDP payload, so no datagram is truncated.
         */
        private const val MAX_DATAGRAM = 65_535
    }
}
