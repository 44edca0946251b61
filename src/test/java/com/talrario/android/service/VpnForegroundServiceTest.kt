package com.talrario.android.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.stubs.ShadowTunBuilder
import com.talrario.stub.backend.BackendStandIn
import java.io.File
import java.net.Socket
import java.net.URI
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
 * graph, engines and native stand-ins. The backend stand-in serves the server list and the VPN
 * servers' far sides on 127.0.0.1; the app reaches it through the [BackendOverride] setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnForegroundServiceTest {

    companion object {
        val backend = BackendStandIn()
        lateinit var backendUrl: String
        private var previousBackend: String? = null

        @BeforeClass @JvmStatic
        fun startServers() {
            backendUrl = backend.start()
            previousBackend = System.getProperty(BackendOverride.PROPERTY)
            System.setProperty(BackendOverride.PROPERTY, backendUrl)
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            backend.stop()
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

    /** Connects with the chosen [protocol]; a stream through its SOCKS port reaches the far side, which answers. */
    private fun connectThrough(protocol: VpnProtocol): VpnForegroundService {
        val service = send(VpnForegroundService.ACTION_CONNECT, protocol)
        val state = awaitState { it is VpnState.Connected || it is VpnState.Error }
        assertEquals(protocol, (state as VpnState.Connected).protocol)
        assertTrue(service.healthChecker.probeThroughTunnel(VpnForegroundService.globalSocks5Port))
        return service
    }

    @Test
    fun chosenSshTunnelConnectsThroughTheSshServer() {
        val service = connectThrough(VpnProtocol.SSH_TUNNEL)   // a direct-tcpip channel of the SSH session
        assertTrue(service.sshTunnelEngine.isConnected())
        disconnect(service)
        assertFalse(service.sshTunnelEngine.isConnected())
    }

    @Test
    fun wrongSshPasswordEndsInError() {
        backend.sshPassword = "другой"
        try {
            send(VpnForegroundService.ACTION_CONNECT, VpnProtocol.SSH_TUNNEL)
            val state = awaitState { it is VpnState.Error || it is VpnState.Connected }
            assertTrue("state=$state", state is VpnState.Error)
        } finally {
            backend.sshPassword = ""
        }
    }

    @Test
    fun chosenCloakConnectsThroughTheCkClientStandIn() {
        val service = connectThrough(VpnProtocol.CLOAK_OPENVPN)
        disconnect(service)
        assertFalse(service.healthChecker.probeSocks5(1984))   // ck-client is stopped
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
                val port = URI(backendUrl).port
                out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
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
