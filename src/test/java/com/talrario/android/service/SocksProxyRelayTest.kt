package com.talrario.android.service

import android.net.VpnService
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The in-process SOCKS5 proxy that the Cloak and SSH connections put before their upstream, with its UDP relays. */
@RunWith(RobolectricTestRunner::class)
class SocksProxyRelayTest {

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** An upstream SOCKS5 server: each CONNECT to a host name is answered and handed on as its far side. */
    private fun socksUpstream(farSides: LinkedBlockingQueue<Socket>): ServerSocket {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val s = try { server.accept() } catch (_: IOException) { break }
                val inp = s.getInputStream(); val out = s.getOutputStream()
                inp.readNBytes(3); out.write(byteArrayOf(5, 0))
                val head = inp.readNBytes(4)
                if (head.size == 4 && head[3].toInt() == 3) {
                    inp.readNBytes(inp.read() + 2)
                    out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    farSides.put(s)
                } else s.close() // the proxy's UDP-over-TCP client
            }
        }
        return server
    }

    private val aaaaQuery = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 7) +
        "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0, 0, 28, 0, 1)

    @Test
    fun idleClientKeepsBothWaysOfItsRelay() {
        val farSides = LinkedBlockingQueue<Socket>()
        val upstream = socksUpstream(farSides)
        val proxy = InProcessSocksProxy(freePort(), "127.0.0.1", upstream.localPort)
        assertTrue(proxy.start())
        try {
            Socket("127.0.0.1", proxy.listenPort).use { client ->
                val out = client.getOutputStream(); val inp = client.getInputStream()
                out.write(byteArrayOf(5, 1, 0)); inp.readNBytes(2)
                val host = "download.example".toByteArray()
                out.write(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(1, 187.toByte()))
                assertEquals(0, inp.readNBytes(10)[1].toInt())
                val far = farSides.poll(5, SECONDS)!!
                far.getOutputStream().write("part 1".toByteArray())
                assertEquals("part 1", String(inp.readNBytes(6)))
                Thread.sleep(31_000) // the client only reads, for longer than the handshake's 30 s timeout
                out.write("ack".toByteArray())
                far.soTimeout = 5_000
                assertEquals("ack", String(far.getInputStream().readNBytes(3)))
            }
        } finally {
            proxy.stop()
            upstream.close()
        }
    }

    @Test
    fun udpRepliesComeBackFromTheirIpv6OrNamedSource() {
        val vpn = object : VpnService() { override fun protect(socket: DatagramSocket) = true }
        val closedPort = freePort()
        val relay = UdpRelayHandler(DnsOverTcpRelay("127.0.0.1", closedPort), vpn)
        assertTrue(relay.start())
        val echo = DatagramSocket(InetSocketAddress("::1", 0))
        thread(isDaemon = true) { val p = DatagramPacket(ByteArray(100), 100); echo.receive(p); echo.send(p) }
        val v6 = byteArrayOf(4) + InetAddress.getByName("::1").address
        val named = byteArrayOf(3, 11) + "dns.example".toByteArray()
        DatagramSocket().use { app ->
            app.soTimeout = 5_000
            fun ask(addr: ByteArray, port: Int, data: ByteArray): ByteArray {
                val d = byteArrayOf(0, 0, 0) + addr + byteArrayOf((port shr 8).toByte(), port.toByte()) + data
                app.send(DatagramPacket(d, d.size, InetAddress.getLoopbackAddress(), relay.getBoundPort()))
                val p = DatagramPacket(ByteArray(512), 512)
                app.receive(p)
                return p.data.copyOf(p.length)
            }
            // DNS to an IPv6 or a named server: the answer comes back from where the question went.
            for (addr in listOf(v6, named)) {
                val reply = ask(addr, 53, aaaaQuery)
                assertArrayEquals(addr, reply.copyOfRange(3, 3 + addr.size))
                assertEquals(0x12, reply[5 + addr.size].toInt())
            }
            // Other UDP to an IPv6 host goes out directly, and its answer comes back.
            val reply = ask(v6, echo.localPort, "ping".toByteArray())
            assertArrayEquals(v6, reply.copyOfRange(3, 20))
            assertEquals("ping", String(reply, 22, 4))
        }
        relay.stop()
        echo.close()

        // The same DNS question framed over the proxy's UDP ASSOCIATE stream.
        val proxy = InProcessSocksProxy(freePort(), "127.0.0.1", closedPort)
        assertTrue(proxy.start())
        Socket("127.0.0.1", proxy.listenPort).use { s ->
            s.soTimeout = 5_000
            val out = s.getOutputStream(); val inp = s.getInputStream()
            out.write(byteArrayOf(5, 1, 0)); inp.readNBytes(2)
            out.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0)); inp.readNBytes(10)
            val len = 1 + v6.size + 2 + aaaaQuery.size
            out.write(byteArrayOf((len shr 8).toByte(), len.toByte(), 0) + v6 + byteArrayOf(0, 53) + aaaaQuery)
            val reply = inp.readNBytes(2 + len)
            assertArrayEquals(v6, reply.copyOfRange(3, 20))
            assertEquals(0x12, reply[22].toInt())
        }
        proxy.stop()
    }

    @Test
    fun udpOverTcpFramesCarryOnlyIpv4Destinations() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val accepted = FutureTask {
                server.accept().apply {
                    getInputStream().readNBytes(3); getOutputStream().write(byteArrayOf(5, 0))
                    getInputStream().readNBytes(6); getOutputStream().write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                }
            }
            thread(isDaemon = true) { accepted.run() }
            val client = UdpOverTcpClient("127.0.0.1", server.localPort)
            assertTrue(client.connect())
            val far = accepted.get(5, SECONDS)
            // An IPv6 destination does not fit the frame: refused, so the relay sends it directly.
            assertFalse(client.sendUdp("::1", 9, byteArrayOf(1)))
            assertTrue(client.sendUdp("127.0.0.1", 9, byteArrayOf(1)))
            far.soTimeout = 5_000
            assertArrayEquals(byteArrayOf(0, 0, 0, 7, 127, 0, 0, 1, 0, 9, 1), far.getInputStream().readNBytes(11))
            client.close()
        }
    }
}
