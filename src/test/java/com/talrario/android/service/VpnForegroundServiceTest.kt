package com.talrario.android.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.stubs.ShadowTunBuilder
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController

/**
 * The VPN service as the app starts it: intents to [VpnForegroundService] through the real Hilt
 * graph, engines and native stand-ins. The backend (server list) and the VPN server answer on
 * 127.0.0.1; the app reaches them through the [BackendOverride] setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnForegroundServiceTest {

    companion object {
        private lateinit var backend: HttpServer
        private lateinit var vpnServer: ServerSocket
        private var previousBackend: String? = null

        @BeforeClass @JvmStatic
        fun startServers() {
            // The VPN server's far side: answers every stream the engine carries with HTTP 204.
            vpnServer = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
            thread(isDaemon = true) {
                while (!vpnServer.isClosed) {
                    val s = runCatching { vpnServer.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        s.use { runCatching { it.getInputStream().read(ByteArray(1024)); it.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".toByteArray()) } }
                    }
                }
            }
            val servers = listOf("trojan" to """{"password":"p"}""", "trusttunnel" to """{"ttPassword":"p"}""")
                .joinToString(",") { (proto, creds) ->
                    """{"host":"127.0.0.1","port":${vpnServer.localPort},"protocol":"$proto","country":"Germany","city":"Berlin","credentials":$creds}"""
                }
            backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex ->
                    val body = if (ex.requestURI.path == "/api/v1/servers") """{"success":true,"data":{"servers":[$servers]}}""" else ""
                    ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.length.toLong())
                    if (body.isNotEmpty()) ex.responseBody.use { it.write(body.toByteArray()) }
                    ex.close()
                }
                start()
            }
            previousBackend = System.getProperty(BackendOverride.PROPERTY)
            System.setProperty(BackendOverride.PROPERTY, "http://127.0.0.1:${backend.address.port}")
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            backend.stop(0)
            vpnServer.close()
            previousBackend?.let { System.setProperty(BackendOverride.PROPERTY, it) } ?: System.clearProperty(BackendOverride.PROPERTY)
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var controller: ServiceController<VpnForegroundService>

    @Before
    fun nativeStandIns() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        app.applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
    }

    @After
    fun disconnectLeftovers() {
        if (::controller.isInitialized) {
            send(VpnForegroundService.ACTION_DISCONNECT)
            awaitState { it == VpnState.Disconnected }
        }
    }

    private fun send(action: String, protocol: VpnProtocol? = null): VpnForegroundService {
        val intent = Intent(app, VpnForegroundService::class.java).setAction(action)
        protocol?.let { intent.putExtra(VpnForegroundService.EXTRA_PROTOCOL, it.name) }
        if (!::controller.isInitialized) controller = Robolectric.buildService(VpnForegroundService::class.java, intent).create()
        else controller.withIntent(intent)
        return controller.startCommand(0, 1).get()
    }

    private fun awaitState(timeoutMs: Long = 40_000, test: (VpnState) -> Boolean): VpnState {
        val end = System.currentTimeMillis() + timeoutMs
        while (!test(VpnForegroundService.globalVpnState.value) && System.currentTimeMillis() < end) Thread.sleep(100)
        return VpnForegroundService.globalVpnState.value
    }

    private fun notificationText(): String {
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        return shadowOf(n).contentTitle.toString()
    }

    private fun disconnect(service: VpnForegroundService) {
        send(VpnForegroundService.ACTION_DISCONNECT)
        assertEquals(VpnState.Disconnected, awaitState { it == VpnState.Disconnected })
    }

    @Test
    fun autoConnectReachesConnectedAndDisconnectStopsTheEngine() {
        val service = send(VpnForegroundService.ACTION_CONNECT, VpnProtocol.AUTO)
        val state = awaitState { it is VpnState.Connected || it is VpnState.Error }
        assertTrue("state=$state", state is VpnState.Connected)
        val end = System.currentTimeMillis() + 3_000
        while (!notificationText().endsWith("Подключено") && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(notificationText(), notificationText().endsWith("Подключено"))
        disconnect(service)
        assertFalse(service.xrayEngine.isProcessAlive())
        assertFalse(service.trustTunnelEngine.isConnected())
    }

    @Test
    fun chosenProtocolConnectsThroughTheXrayStandIn() {
        val service = send(VpnForegroundService.ACTION_CONNECT, VpnProtocol.TROJAN)
        val state = awaitState { it is VpnState.Connected || it is VpnState.Error }
        assertEquals(VpnProtocol.TROJAN, (state as VpnState.Connected).protocol)
        assertTrue(service.xrayEngine.isProcessAlive())
        assertEquals(10808, VpnForegroundService.globalSocks5Port)
        // The stand-in carries a SOCKS stream to the VPN server, which answers.
        assertTrue(service.healthChecker.probeThroughTunnel(10808))
        disconnect(service)
        assertFalse(service.xrayEngine.isProcessAlive())
    }

    @Test
    fun failingEngineEndsInErrorOfferingAuto() {
        app.applicationInfo.nativeLibraryDir = File("target").absolutePath // no engine programs there
        send(VpnForegroundService.ACTION_CONNECT, VpnProtocol.TROJAN)
        val state = awaitState { it is VpnState.Error || it is VpnState.Connected }
        assertTrue("state=$state", state is VpnState.Error && state.offerAutoFallback)
    }

    @Test
    fun bypassCarriesMessengerTrafficThroughTheBridgeAndStops() {
        val bridge = ProcessBuilder("python3", "stubs/bridge/bridge.py", "0").redirectErrorStream(true).start()
        val base = System.getProperty(BackendOverride.PROPERTY)
        try {
            val port = bridge.inputStream.bufferedReader().readLine().substringAfter("ready ").trim()
            System.setProperty(BackendOverride.PROPERTY, "http://127.0.0.1:$port")
            val service = send(VpnForegroundService.ACTION_START_BYPASS)
            val end = System.currentTimeMillis() + 10_000
            while (!service.bypassActive && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(service.bypassActive)
            // Telegram's local SOCKS5 (1080): CONNECT to the VPN server's port on loopback via the bridge.
            Socket("127.0.0.1", 1080).use { s ->
                s.soTimeout = 5_000
                val out = s.getOutputStream(); val inp = s.getInputStream()
                out.write(byteArrayOf(5, 1, 0)); inp.readNBytes(2)
                out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (vpnServer.localPort shr 8).toByte(), vpnServer.localPort.toByte()))
                assertEquals(0, inp.readNBytes(10)[1].toInt())
                out.write("HEAD /generate_204 HTTP/1.1\r\n\r\n".toByteArray())
                assertTrue(String(inp.readNBytes(12)).contains("204"))
            }
            val engine = service.bypassEngine!!
            send(VpnForegroundService.ACTION_STOP_BYPASS)
            assertFalse(service.bypassActive)
            assertFalse(engine.isRunning())
        } finally {
            bridge.destroy()
            base?.let { System.setProperty(BackendOverride.PROPERTY, it) } ?: System.clearProperty(BackendOverride.PROPERTY)
        }
    }
}
