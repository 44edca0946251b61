// Stand-in for the TrustTunnel client library (VpnClient + VpnClientListener, a native engine that
// is not served by any repository here). It takes the TOML config and the TUN fd, reports the
// library's state codes to the listener (1 CONNECTING, 2 CONNECTED, 0 DISCONNECTED) and carries no
// traffic: it speaks no TrustTunnel protocol, but connects only when the endpoint's first address
// answers a TCP connection, so the app's TrustTunnel path and its failure paths run.
package com.torlanex.trusttunnel

import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket

interface VpnClientListener {
    fun onStateChanged(newState: Int)
    fun onConnectionInfo(info: String)
    fun verifyCertificate(certificate: ByteArray?, certChain: List<ByteArray>?): Boolean
    fun protectSocket(socket: Int): Boolean
}

class VpnClient(private val config: String, private val callbacks: VpnClientListener?) : Closeable {
    @Volatile private var started = false

    /** Accepts a valid TUN fd and a config whose `[endpoint]` address answers; CONNECTING → DISCONNECTED otherwise. */
    fun start(tunPfd: ParcelFileDescriptor): Boolean {
        if (started) return true
        if (!config.contains("[endpoint]")) return false
        if (runCatching { tunPfd.fd }.getOrDefault(-1) < 0) return false
        callbacks?.onStateChanged(1)
        val address = Regex("""addresses = \["([^"]+):(\d+)"""").find(config)?.groupValues
        val answered = address != null && runCatching {
            Socket().use { it.connect(InetSocketAddress(address[1], address[2].toInt()), 3000) }
        }.isSuccess
        if (!answered) {
            callbacks?.onStateChanged(0)
            return false
        }
        started = true
        callbacks?.onStateChanged(2)
        return true
    }

    fun stop() {
        if (!started) return
        started = false
        callbacks?.onStateChanged(0)
    }

    override fun close() = stop()
}
