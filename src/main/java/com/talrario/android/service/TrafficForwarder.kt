/*
 * Shares the device's VPN with hotspot clients in one of two ways. With root, shell commands run
 * through su to turn on IP forwarding and add iptables NAT and FORWARD rules from the hotspot
 * interface to the tunnel interface. Without root, a TCP proxy on all interfaces turns CONNECT and
 * plain HTTP requests into connections through a local SOCKS5 listener, and a UDP relay passes DNS
 * queries to a public resolver. enableForwarding picks the mode from a root check, and hasRoot
 * plus the remembered interface names then steer the disable, block and isolation methods. Each
 * listener runs on a daemon thread guarded by an AtomicBoolean and admits only loopback peers or
 * peers inside the hotspot interface's subnets.
 */
package com.talrario.android.service

import android.util.Log
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Traffic forwarder for hotspot sharing.
 *
 * Three modes:
 * 1. Root+iptables NAT: forwards all traffic through VPN
 * 2. No-root HTTP proxy: port 8118 relays traffic to SOCKS5
 * 3. Block mode: drops all hotspot connections immediately
 *
 * Also isolates client subnets from the host device.
 */
class TrafficForwarder {

    companion object {
        private const val TAG = "TrafficForwarder"
        /**
         * Used only as the source match of the MASQUERADE rule; client admission in
         * isHotspotClient reads the interface's real addresses instead.
         */
        private const val HOTSPOT_SUBNET = "192.168.43.0/24"
        private const val HTTP_PROXY_PORT = 8118
        private const val DNS_RELAY_PORT = 5353
        private const val SOCKS5_PORT = 10808
    }

    /**
     * Set by either enable path and cleared by disableForwarding, which does nothing while it is
     * false.
     */
    private var forwardingEnabled = false
    /**
     * Chooses between the iptables path and the proxy path in the disable, block and isolation
     * methods; it becomes false again if adding iptables rules fails.
     */
    private var hasRoot = false
    /**
     * Set before the listener thread starts so a second startHttpProxy call returns early; cleared
     * first on stop so the exception from closing the server socket is not logged.
     */
    private val proxyRunning = AtomicBoolean(false)
    private val dnsRelayRunning = AtomicBoolean(false)
    private var proxyServer: ServerSocket? = null
    private var proxyThread: Thread? = null
    private var dnsRelayThread: Thread? = null
    /**
     * Remembered so rules are deleted with the same arguments used to add them, and read by
     * isHotspotClient to find the allowed subnets.
     */
    private var hotspotInterface: String? = null
    private var tunInterface: String? = null
    /**
     * Concurrent set because handler threads add and remove their own sockets while
     * blockForwarding closes them from another thread.
     */
    private val activeSockets: MutableSet<Socket> =
        java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<Socket, Boolean>())

    /**
     * Starts forwarding in the mode the root check picks; both paths, including the iptables
     * fallback, return true.
     */
    fun enableForwarding(
        hotspotIface: String = detectHotspotInterface(),
        tunIface: String = "tun0"
    ): Boolean {
        hotspotInterface = hotspotIface
        tunInterface = tunIface
        hasRoot = checkRoot()

        if (hasRoot) {
            return enableIptablesForwarding(hotspotIface, tunIface)
        }

        startHttpProxy()
        startDnsRelay()
        forwardingEnabled = true
        Log.i(TAG, "Forwarding via HTTP proxy :$HTTP_PROXY_PORT + DNS relay :$DNS_RELAY_PORT")
        return true
    }

    private fun enableIptablesForwarding(hotspotIface: String, tunIface: String): Boolean {
        try {
            // Each command goes to su -c as one string, so the shell handles the redirection; a
            // nonzero exit throws and sends control to the fallback below.
            execRoot("echo 1 > /proc/sys/net/ipv4/ip_forward")
            // Rules are appended with -A; the return-path rule lets in only packets belonging to
            // connections that already exist.
            execRoot("iptables -t nat -A POSTROUTING -s $HOTSPOT_SUBNET -o $tunIface -j MASQUERADE")
            execRoot("iptables -A FORWARD -i $hotspotIface -o $tunIface -j ACCEPT")
            execRoot("iptables -A FORWARD -i $tunIface -o $hotspotIface -m state --state RELATED,ESTABLISHED -j ACCEPT")
            forwardingEnabled = true
            Log.i(TAG, "iptables NAT: $hotspotIface -> $tunIface")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "iptables failed: ${e.message}")
            // Clearing hasRoot makes later disable, block and isolation calls skip iptables and
            // treat the proxy as the active mode.
            hasRoot = false
            startHttpProxy()
            startDnsRelay()
            forwardingEnabled = true
            return true
        }
    }

    fun disableForwarding() {
        if (!forwardingEnabled) return
        // These run in root mode too; they clear flags and close only what exists, since the
        // server socket reference may be null.
        stopHttpProxy()
        stopDnsRelay()

        if (hasRoot) {
            try {
                val hotspot = hotspotInterface ?: return
                val tun = tunInterface ?: return
                // Each -D deletes one rule matching the arguments used in
                // enableIptablesForwarding, so the saved interface names must not change in
                // between.
                execRoot("iptables -t nat -D POSTROUTING -s $HOTSPOT_SUBNET -o $tun -j MASQUERADE")
                execRoot("iptables -D FORWARD -i $hotspot -o $tun -j ACCEPT")
                execRoot("iptables -D FORWARD -i $tun -o $hotspot -m state --state RELATED,ESTABLISHED -j ACCEPT")
                execRoot("echo 0 > /proc/sys/net/ipv4/ip_forward")
            } catch (e: Exception) {
                Log.w(TAG, "cleanup: ${e.message}")
            }
        }
        forwardingEnabled = false
        Log.i(TAG, "Forwarding disabled")
    }

    fun blockForwarding() {
        stopHttpProxy()
        stopDnsRelay()
        // Iterates a copy because handler threads remove their sockets as they finish; closing a
        // socket makes its relay copies fail so those threads end.
        activeSockets.toList().forEach { try { it.close() } catch (_: Exception) {} }
        if (hasRoot) {
            try {
                val hotspot = hotspotInterface ?: return
                // -I puts this DROP at the head of FORWARD, ahead of the ACCEPT rules appended
                // earlier, so it takes effect for traffic entering from the hotspot interface.
                execRoot("iptables -I FORWARD -i $hotspot -j DROP")
            } catch (e: Exception) {
                Log.w(TAG, "block: ${e.message}")
            }
        }
        Log.i(TAG, "Forwarding BLOCKED")
    }

    fun unblockForwarding() {
        if (hasRoot) {
            try {
                val hotspot = hotspotInterface ?: return
                // Deletes one matching DROP rule; the proxy and DNS relay are restarted afterwards
                // whichever mode is active.
                execRoot("iptables -D FORWARD -i $hotspot -j DROP")
            } catch (_: Exception) {}
        }
        startHttpProxy()
        startDnsRelay()
        Log.i(TAG, "Forwarding UNBLOCKED")
    }

    fun addIsolationRules(hotspotIface: String = detectHotspotInterface()) {
        if (hasRoot) {
            try {
                execRoot("iptables -A INPUT -i $hotspotIface -d 127.0.0.0/8 -j DROP")
                execRoot("iptables -A INPUT -i $hotspotIface -d 10.0.0.0/8 -j DROP")
            } catch (e: Exception) {
                Log.w(TAG, "isolation: ${e.message}")
            }
        }
    }

    fun removeIsolationRules(hotspotIface: String = detectHotspotInterface()) {
        if (hasRoot) {
            try {
                execRoot("iptables -D INPUT -i $hotspotIface -d 127.0.0.0/8 -j DROP")
                execRoot("iptables -D INPUT -i $hotspotIface -d 10.0.0.0/8 -j DROP")
            } catch (_: Exception) {}
        }
    }

    fun getProxyConfig(): String {
        // Fixed text; it does not read the hotspot interface's actual address.
        return "HTTP Proxy: 192.168.43.1:$HTTP_PROXY_PORT"
    }

    // =========================================================================
    // HTTP CONNECT Proxy + Plain HTTP Relay on port 8118
    // Listens on 0.0.0.0 (all interfaces), serves hotspot clients only
    // =========================================================================

    private fun startHttpProxy() {
        if (proxyRunning.get()) return
        proxyRunning.set(true)

        // The listener lives on this daemon thread; accept blocks until stopHttpProxy closes the
        // server socket, and the resulting exception ends the loop once the flag is false.
        proxyThread = thread(name = "http-proxy", isDaemon = true) {
            try {
                val server = ServerSocket(HTTP_PROXY_PORT, 50, InetAddress.getByName("0.0.0.0"))
                proxyServer = server
                Log.i(TAG, "HTTP proxy started on :$HTTP_PROXY_PORT")

                while (proxyRunning.get()) {
                    try {
                        val client = server.accept()
                        // Peers outside the hotspot subnets and loopback are closed before any
                        // byte is read.
                        if (!isHotspotClient(client.inetAddress)) {
                            try { client.close() } catch (_: Exception) {}
                            continue
                        }
                        // Each client gets its own daemon thread, so one long tunnel does not hold
                        // up accept.
                        thread(name = "proxy-${client.port}", isDaemon = true) {
                            handleProxyClient(client)
                        }
                    } catch (e: Exception) {
                        if (proxyRunning.get()) Log.w(TAG, "accept: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                if (proxyRunning.get()) Log.e(TAG, "HTTP proxy error: ${e.message}")
            }
        }
    }

    private fun handleProxyClient(client: Socket) {
        try {
            activeSockets.add(client)
            // A 30 second read timeout bounds how long a client may take to send its request head.
            client.soTimeout = 30000
            val ins = client.getInputStream()
            val out = client.getOutputStream()

            // Reads the request line, then header lines until a blank line or end of stream;
            // nothing past the blank line is consumed, so a request body stays in the stream for
            // relay to copy.
            val requestLine = readLineRaw(ins) ?: return
            val headerLines = mutableListOf<String>()
            while (true) {
                val line = readLineRaw(ins) ?: break
                if (line.isEmpty()) break
                headerLines.add(line)
            }

            when {
                // HTTPS: CONNECT tunneling through SOCKS5 proxy
                requestLine.startsWith("CONNECT ", ignoreCase = false) -> {
                    // For CONNECT host:8443 HTTP/1.1 this yields host and 8443; with no colon the
                    // port defaults to 443.
                    val parts = requestLine.split(" ")[1].split(":")
                    val host = parts[0]
                    val port = if (parts.size > 1) parts[1].toInt() else 443
                    handleConnect(client, out, host, port)
                }

                // HTTP: relay through SOCKS5
                else -> {
                    val parts = requestLine.split(" ")
                    if (parts.size >= 2) {
                        val targetUrl = java.net.URL(parts[1])
                        val host = targetUrl.host
                        val port = if (targetUrl.port > 0) targetUrl.port else 80
                        handleHttpRelay(client, out, host, port, requestLine, headerLines)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "proxy client: ${e.message}")
        } finally {
            // Runs on every exit, including the early return when the stream is empty.
            activeSockets.remove(client)
            try { client.close() } catch (_: Exception) {}
        }
    }

    /**
     * Reads byte by byte up to a newline so nothing past the header block is buffered away from
     * the stream. GET / HTTP/1.1 followed by CRLF returns the line without the CR; a bare CRLF
     * returns an empty string, which ends the headers; end of stream with nothing read returns
     * null.
     */
    private fun readLineRaw(ins: java.io.InputStream): String? {
        val buf = java.io.ByteArrayOutputStream()
        while (true) {
            val b = ins.read()
            if (b < 0) {
                if (buf.size() == 0) return null
                break
            }
            if (b == '\n'.code) break
            buf.write(b)
        }
        return String(buf.toByteArray(), Charsets.UTF_8).removeSuffix("\r")
    }

    private fun handleConnect(client: Socket, out: java.io.OutputStream, host: String, port: Int) {
        val remote = connectViaSocks5(host, port)
        if (remote == null) {
            out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray())
            return
        }
        // The 200 reply is flushed before relaying so the client sees it and starts sending tunnel
        // data.
        out.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
        out.flush()
        relay(client, remote)
    }

    private fun handleHttpRelay(
        client: Socket, out: java.io.OutputStream,
        host: String, port: Int,
        requestLine: String, headers: List<String>
    ) {
        val remote = connectViaSocks5(host, port)
        if (remote == null) {
            out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray())
            return
        }
        val remoteOut = remote.getOutputStream()
        val parts = requestLine.split(" ")
        val newRequestLine = "${parts[0]} ${java.net.URL(parts[1]).file} ${parts[2]}"
        remoteOut.write("$newRequestLine\r\n".toByteArray())
        // Headers starting with Proxy- are addressed to this proxy and are not passed on; all
        // others go unchanged, Host included.
        for (h in headers.filter { !it.startsWith("Proxy-", ignoreCase = true) }) {
            remoteOut.write("$h\r\n".toByteArray())
        }
        remoteOut.write("\r\n".toByteArray())
        remoteOut.flush()
        relay(client, remote)
    }

    /**
     * Connect through SOCKS5 proxy, return raw Socket.
     * Sends CONNECT to SOCKS5 at 127.0.0.1:10808.
     */
    private fun connectViaSocks5(host: String, port: Int): Socket? {
        // Requests for loopback names or addresses get null here and so a 502 reply from the
        // caller.
        if (isLoopbackTarget(host)) {
            Log.w(TAG, "SOCKS5 connect to $host:$port refused")
            return null
        }
        try {
            val socks = Socket()
            socks.connect(InetSocketAddress("127.0.0.1", SOCKS5_PORT), 5000)
            val out = socks.getOutputStream()
            val ins = socks.getInputStream()

            // SOCKS5 greeting; unless the reply is version 5 with a zero second byte, the socket
            // is closed and null returned.
            out.write(byteArrayOf(0x05, 0x01, 0x00))
            out.flush()
            val resp = ByteArray(2)
            ins.read(resp)
            if (resp[0].toInt() != 5 || resp[1].toInt() != 0) {
                socks.close()
                return null
            }

            // Connect request with the host sent as a name: a length byte, the name bytes, then
            // the port high byte first, so port 443 goes out as the bytes 1 and 187.
            val hostBytes = host.toByteArray()
            val cmd = ByteArray(7 + hostBytes.size)
            cmd[0] = 0x05; cmd[1] = 0x01; cmd[2] = 0x00; cmd[3] = 0x03
            cmd[4] = hostBytes.size.toByte()
            hostBytes.copyInto(cmd, 5)
            cmd[5 + hostBytes.size] = (port shr 8).toByte()
            cmd[6 + hostBytes.size] = (port and 0xFF).toByte()
            out.write(cmd)
            out.flush()

            // Reads a 10 byte reply, stopping early on end of stream; only the status in the
            // second byte is checked, and zero means the connection was made.
            val cmdResp = ByteArray(10)
            var got = 0
            while (got < 10) { val r = ins.read(cmdResp, got, 10 - got); if (r < 0) break; got += r }

            if (cmdResp[1].toInt() != 0) {
                Log.w(TAG, "SOCKS5 connect failed: status=${cmdResp[1].toInt()}")
                socks.close()
                return null
            }
            return socks
        } catch (e: Exception) {
            Log.w(TAG, "SOCKS5 connect to $host:$port failed: ${e.message}")
            return null
        }
    }

    private fun relay(a: Socket, b: Socket) {
        a.soTimeout = 0 // the request's read timeout would cut a relay that idles
        // Each direction copies on its own thread; when one side ends, its input and the other
        // socket's output are shut so the peer sees end of stream while the opposite direction
        // keeps running.
        val t1 = thread(isDaemon = true) {
            try { a.getInputStream().copyTo(b.getOutputStream()) } catch (_: Exception) {}
            try { a.shutdownInput() } catch (_: Exception) {}
            try { b.shutdownOutput() } catch (_: Exception) {}
        }
        val t2 = thread(isDaemon = true) {
            try { b.getInputStream().copyTo(a.getOutputStream()) } catch (_: Exception) {}
            try { b.shutdownInput() } catch (_: Exception) {}
            try { a.shutdownOutput() } catch (_: Exception) {}
        }
        // The calling handler thread blocks here until both directions finish, and only then
        // closes both sockets.
        t1.join(); t2.join()
        try { a.close() } catch (_: Exception) {}
        try { b.close() } catch (_: Exception) {}
    }

    private fun stopHttpProxy() {
        proxyRunning.set(false)
        // Closing the server socket is what wakes the blocked accept; the listener thread is not
        // joined.
        try { proxyServer?.close() } catch (_: Exception) {}
        proxyServer = null
        proxyThread = null
    }

    // =========================================================================
    // DNS Relay on port 5353 — forwards UDP DNS queries to 1.1.1.1:53
    // =========================================================================

    private fun startDnsRelay() {
        if (dnsRelayRunning.get()) return
        dnsRelayRunning.set(true)

        // Queries are handled one at a time on this thread: each goes out on a fresh UDP socket to
        // the resolver, and the answer is sent back to the client that asked.
        dnsRelayThread = thread(name = "dns-relay", isDaemon = true) {
            try {
                // A blocking DatagramChannel is used because interrupting the thread closes it and
                // ends a blocked receive, which is how stopDnsRelay stops the loop.
                val channel = java.nio.channels.DatagramChannel.open()
                channel.configureBlocking(true)
                channel.socket().reuseAddress = true
                channel.socket().bind(java.net.InetSocketAddress("0.0.0.0", DNS_RELAY_PORT))
                Log.i(TAG, "DNS relay on :$DNS_RELAY_PORT")

                val buf = java.nio.ByteBuffer.allocate(4096)
                val dnsTarget = java.net.InetSocketAddress("1.1.1.1", 53)

                while (dnsRelayRunning.get()) {
                    buf.clear()
                    val client = channel.receive(buf) ?: continue
                    // Datagrams from outside the hotspot subnets are dropped without a reply.
                    if (!isHotspotClient((client as InetSocketAddress).address)) continue
                    buf.flip()

                    // A new socket per query keeps a late answer to an earlier query from being
                    // read as this one's reply; the 3 second timeout caps how long one query holds
                    // the loop.
                    val tunneled = java.net.DatagramSocket()
                    try {
                        tunneled.soTimeout = 3000
                        tunneled.send(java.net.DatagramPacket(buf.array(), buf.limit(), dnsTarget))
                        // The reply is written into the same 4096 byte array, which works because
                        // only one query is in flight at a time.
                        val resp = java.net.DatagramPacket(buf.array(), buf.capacity())
                        tunneled.receive(resp)
                        channel.send(java.nio.ByteBuffer.wrap(resp.data, 0, resp.length), client)
                    } catch (e: Exception) {
                        // DNS failed; the query is dropped
                    } finally {
                        try { tunneled.close() } catch (_: Exception) {}
                    }
                }
                channel.close()
            } catch (e: Exception) {
                if (dnsRelayRunning.get()) Log.e(TAG, "DNS relay: ${e.message}")
            }
        }
    }

    private fun stopDnsRelay() {
        dnsRelayRunning.set(false)
        // The interrupt closes the channel under the blocked receive; the exception it raises is
        // not logged because the flag is already false.
        dnsRelayThread?.interrupt()
        dnsRelayThread = null
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private fun isHotspotClient(address: InetAddress?): Boolean {
        if (address == null) return false
        // Loopback peers are admitted outright; other peers need a hotspot interface name and
        // interface to exist, or they are refused.
        if (address.isLoopbackAddress) return true
        val iface = hotspotInterface ?: return false
        val ni = try { NetworkInterface.getByName(iface) } catch (_: Exception) { null } ?: return false
        return ni.interfaceAddresses.any { ia ->
            val net = ia.address
            net != null && inSubnet(net, address, ia.networkPrefixLength.toInt())
        }
    }

    /**
     * Compares whole bytes while at least 8 prefix bits remain, then one partial mask. With prefix
     * 20, bytes 0 and 1 must match fully, byte 2 under mask 0xF0, and byte 3 is not checked;
     * addresses of different lengths never match.
     */
    private fun inSubnet(net: InetAddress, addr: InetAddress, prefix: Int): Boolean {
        val n = net.address
        val c = addr.address
        if (n.size != c.size) return false
        var bits = prefix
        for (i in n.indices) {
            if (bits <= 0) return true
            val mask = if (bits >= 8) 0xFF else (0xFF shl (8 - bits)) and 0xFF
            if ((n[i].toInt() and mask) != (c[i].toInt() and mask)) return false
            bits -= 8
        }
        return true
    }

    private fun isLoopbackTarget(host: String): Boolean {
        // Brackets are stripped and case folded so [::1] and LOCALHOST match; dotted 127.x.x.x
        // forms are matched by the regex.
        val h = host.trim().trim('[', ']').lowercase()
        return h == "localhost" || h.endsWith(".localhost") || h == "::1" || h == "0.0.0.0" ||
            Regex("""127\.\d+\.\d+\.\d+""").matches(h)
    }

    private fun detectHotspotInterface(): String {
        val names = listOf("ap0", "wlan1", "swlan0", "wlan0")
        // Returns the first name in this order that exists under /sys/class/net, or wlan0 if none
        // do.
        return names.firstOrNull { File("/sys/class/net/$it").exists() } ?: "wlan0"
    }

    private fun checkRoot(): Boolean {
        return try {
            // Root counts only if su exits 0 and id reports uid=0; a missing su binary throws and
            // yields false.
            val p = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            p.exitValue() == 0 && out.contains("uid=0")
        } catch (e: Exception) { false }
    }

    private fun execRoot(cmd: String) {
        // Waits for the command and throws on a nonzero exit, which callers catch to log or fall
        // back.
        val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        p.waitFor()
        if (p.exitValue() != 0) throw RuntimeException("$cmd failed")
    }
}
