package com.talrario.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.util.FileLogger
import com.talrario.android.util.RegionDetector
import dagger.hilt.android.AndroidEntryPoint
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Скорость трафика для экрана (байт/с), обновляется сервисом. */
object VpnStateHolder {
    val currentDownloadSpeed = MutableStateFlow(0.0)
    val currentUploadSpeed = MutableStateFlow(0.0)
}

/**
 * The VPN foreground service: connects through the protocol engines, owns the TUN interface,
 * publishes the state to the UI and runs the messenger bypass.
 */
@AndroidEntryPoint(VpnService::class)
class VpnForegroundService : Hilt_VpnForegroundService() {

    companion object {
        private const val TAG = "VpnForegroundService"

        const val ACTION_CONNECT = "com.talrario.android.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "com.talrario.android.ACTION_DISCONNECT"
        const val ACTION_START_BYPASS = "com.talrario.android.ACTION_START_BYPASS"
        const val ACTION_STOP_BYPASS = "com.talrario.android.ACTION_STOP_BYPASS"
        const val EXTRA_PROTOCOL = "extra_protocol"
        const val EXTRA_ALL_TRAFFIC = "extra_all_traffic"
        const val EXTRA_MANUAL_PROTOCOL_SWITCH = "EXTRA_MANUAL_PROTOCOL_SWITCH"
        private const val CHANNEL_VPN = "vpn_status"
        private const val ID_VPN_STATUS = 1001

        private val _globalVpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
        val globalVpnState: StateFlow<VpnState> = _globalVpnState.asStateFlow()

        /** Local SOCKS5 port of the running tunnel (0 when none). */
        @Volatile var globalSocks5Port: Int = 0
            private set

        /** Exit IP of the connected server, when known. */
        @Volatile var globalExitIp: String? = null
            private set
    }

    @Inject lateinit var xrayEngine: XrayEngine
    @Inject lateinit var doubleVpnManager: DoubleVpnManager
    @Inject lateinit var cloakEngine: CloakEngine
    @Inject lateinit var tun2socksEngine: Tun2socksEngine
    @Inject lateinit var sshTunnelEngine: SshTunnelEngine
    @Inject lateinit var trustTunnelEngine: TrustTunnelEngine
    @Inject lateinit var serverProber: ServerProber
    @Inject lateinit var iranConnectivityProbe: IranConnectivityProbe
    @Inject lateinit var regionDetector: RegionDetector

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** State of this service; mirrored into [globalVpnState]. */
    internal val _state = object : MutableStateFlow<VpnState> by MutableStateFlow(VpnState.Disconnected) {
        override var value: VpnState
            get() = _globalVpnState.value
            set(v) { _globalVpnState.value = v }
    }

    /** Second state model (reconnect/waiting states), driven by [applyTransition]. */
    private var stateData = VpnStateData(VpnStateType.DISCONNECTED)

    internal var currentProtocol: VpnProtocol = VpnProtocol.AUTO
    internal var allTrafficEnabled = false
    internal var manualProtocolSwitch = false
    internal val alwaysOnEnabled: Boolean
        get() = getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("always_on", false)
    internal var consecutiveFailures = 0
    internal var connectJob: Job? = null
    @Volatile internal var isReconnectingFromNetworkChange = false
    @Volatile internal var connectRequested = false

    @Volatile internal var bypassActive = false
    @Volatile internal var bypassEngine: MessengerBypassEngine? = null
    private var whatsAppBypassEngine: MessengerBypassEngine? = null

    internal var lastRxBytes = 0L
    internal var lastTxBytes = 0L
    internal var lastUidRxBytes = 0L
    internal var lastUidTxBytes = 0L

    @Volatile internal var activeSocks5ProbePort = 10808
        private set
    internal val healthChecker = HealthChecker()
    internal var tunPfd: ParcelFileDescriptor? = null
    internal var inProcessSocksProxy: InProcessSocksProxy? = null
    internal var dnsRelayServer: DnsOverTcpRelay.Server? = null
    internal val lastFatalTunFailureReason = AtomicReference<String?>(null)
    internal val lastTransientTunFailure = AtomicBoolean(false)

    internal fun logF(msg: String) { Log.i(TAG, msg); FileLogger.i(TAG, msg) }
    internal fun logW(msg: String) { Log.w(TAG, msg); FileLogger.w(TAG, msg) }
    internal fun logE(msg: String) { Log.e(TAG, msg); FileLogger.e(TAG, msg) }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_VPN, "VPN Status", NotificationManager.IMPORTANCE_LOW)
        )
        connectRequested = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("vpn_connect_requested", false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val protocol = runCatching {
                    VpnProtocol.valueOf(intent.getStringExtra(EXTRA_PROTOCOL) ?: VpnProtocol.AUTO.name)
                }.getOrDefault(VpnProtocol.AUTO)
                allTrafficEnabled = intent.getBooleanExtra(EXTRA_ALL_TRAFFIC, false)
                manualProtocolSwitch = intent.getBooleanExtra(EXTRA_MANUAL_PROTOCOL_SWITCH, false)
                currentProtocol = protocol
                startForeground(ID_VPN_STATUS, buildNotification("Подключение…"))
                connectRequested = true
                persistConnectRequested(true)
                consecutiveFailures = 0
                connectJob?.cancel()
                connectJob = scope.launch {
                    disconnectAll()
                }
            }
            ACTION_DISCONNECT -> {
                connectRequested = false
                persistConnectRequested(false)
                connectJob?.cancel()
                connectJob = scope.launch {
                    applyTransition(VpnEvent.UserDisconnect)
                    _state.value = VpnState.Disconnecting
                    disconnectAll()
                    _state.value = VpnState.Disconnected
                    globalExitIp = null
                    if (!bypassActive) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
            ACTION_START_BYPASS -> {
                startForeground(ID_VPN_STATUS, buildNotification("Обход для мессенджеров"))
                scope.launch { startMessengerBypassTask() }
            }
            ACTION_STOP_BYPASS -> stopMessengerBypass()
            else -> {
                // Restarted by the system or started as always-on VPN: reconnect if it was wanted.
                if (connectRequested || alwaysOnEnabled) {
                    startForeground(ID_VPN_STATUS, buildNotification("Подключение…"))
                    connectJob?.cancel()
                    connectJob = null
                }
            }
        }
        return START_STICKY
    }

    override fun onRevoke() {
        connectRequested = false
        persistConnectRequested(false)
        super.onRevoke()
    }

    override fun onDestroy() {
        connectJob?.cancel()
        stopMessengerBypass()
        runBlocking { disconnectAll() }
        scope.cancel()
        super.onDestroy()
    }

    // ---------------------------------------------------------------- state

    /** Feeds [event] to the state machine; events that do not apply leave the state as it is. */
    internal fun applyTransition(event: VpnEvent) {
        val next = transition(stateData, event)
        if (next == null) {
            Log.d(TAG, "applyTransition: $event ignored in ${stateData.state}")
            return
        }
        stateData = next
        getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).edit()
            .putString("vpn_state_data", next.serialize()).apply()
    }

    internal fun persistConnectRequested(requested: Boolean) {
        getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("vpn_connect_requested", requested).apply()
    }

    internal fun setActiveSocks5ProbePort(port: Int) {
        activeSocks5ProbePort = port
        globalSocks5Port = port
    }

    // -------------------------------------------------------- notifications

    internal fun buildNotification(text: String, iconActive: Boolean = false): Notification =
        NotificationCompat.Builder(this, CHANNEL_VPN)
            .setContentTitle("TALRARIO")
            .setContentText(text)
            .setSmallIcon(if (iconActive) android.R.drawable.ic_lock_lock else android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .build()

    internal fun updateNotification(text: String, iconActive: Boolean = false) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(ID_VPN_STATUS, buildNotification(text, iconActive))
    }

    /** Показывает нотификацию переподключения. */
    private fun showReconnectingForeground() {
        // Uses the same notification id 1001, so it replaces the current foreground notification.
        startForeground(1001, buildNotification(getString(com.talrario.android.R.string.reconnecting)))
    }

    // --------------------------------------------------------- port helpers

    /** Kills whatever holds [port]; the shell is destroyed if it does not finish within 3 s. */
    internal suspend fun killPort(port: Int) {
        val proc = Ref.ObjectRef<Process?>()
        val script = "fuser -k $port/tcp 2>/dev/null; true"
        val exit = withTimeoutOrNull(3_000) {
            withContext(Dispatchers.IO) {
                val p = Runtime.getRuntime().exec(arrayOf("sh", "-c", script))
                // Publishing the process before waitFor lets the timeout path below destroy it.
                proc.element = p
                p.waitFor()
            }
        }
        if (exit == null) proc.element?.destroyForcibly()
    }

    /** Waits until nothing listens on [port] on loopback, at most [timeoutMs]. */
    internal suspend fun waitForPortFree(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val free = try {
                ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress("127.0.0.1", port)) }
                true
            } catch (e: Exception) { false }
            if (free) return true
            delay(100)
        }
        return false
    }

    internal fun stopDnsRelayQuietly() {
        try { dnsRelayServer?.stop() } catch (_: Exception) {}
        dnsRelayServer = null
    }

    internal suspend fun stopProtocolEngine(protocol: VpnProtocol) {
        try {
            when (protocol) {
                VpnProtocol.CLOAK_OPENVPN -> cloakEngine.disconnect()
                VpnProtocol.SSH_TUNNEL -> sshTunnelEngine.disconnect()
                VpnProtocol.TRUST_TUNNEL -> trustTunnelEngine.disconnect()
                else -> xrayEngine.disconnect()
            }
        } catch (e: Exception) {
            logW("stopProtocolEngine($protocol): ${e.message}")
        }
    }

    // ------------------------------------------------------ tunnel checks

    /** Data flows through the local SOCKS5 [proxyPort] (double VPN gets a longer read window). */
    internal suspend fun verifyTunnel(proxyPort: Int, isDoubleVpn: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            healthChecker.probeThroughTunnel(proxyPort, readTimeoutMs = if (isDoubleVpn) 8000 else 4000)
        }

    /** Waits for the TrustTunnel client to settle; true when it reached Connected. */
    internal suspend fun awaitTrustTunnelConnected(): Boolean {
        val settled = withTimeoutOrNull(15_000) {
            // Disconnected as well as Connected ends the wait, on either settled outcome.
            trustTunnelEngine.state.first { it is VpnState.Connected || it is VpnState.Disconnected }
        }
        return settled is VpnState.Connected
    }

    internal fun isDoubleVpnAllowed(): Boolean = !allTrafficEnabled

    /**
     * Tunnel-status check after a connect: TRUST_TUNNEL waits for its client's connected state;
     * other protocols wait a settling delay, then probe through the local proxy port.
     */
    internal suspend fun tunnelOkCheck(protocol: VpnProtocol, defaultDelayMs: Long = 500L): Boolean {
        if (protocol == VpnProtocol.TRUST_TUNNEL) return awaitTrustTunnelConnected()
        // Port 10809 for CLOAK_OPENVPN and SSH_TUNNEL, 10808 otherwise.
        val proxyPort = when (protocol) {
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 10809
            else -> 10808
        }
        // Double VPN counts only when the saved setting is on and the service allows it.
        val doubleVpn = getSharedPreferences("app_settings", 0).getBoolean("doubleVpnEnabled", false) && isDoubleVpnAllowed()
        // CLOAK/SSH get a longer settling window than the default.
        val tunnelEstablishDelay = when (protocol) {
            VpnProtocol.CLOAK_OPENVPN, VpnProtocol.SSH_TUNNEL -> 2000L
            else -> if (doubleVpn) 6000L else defaultDelayMs
        }
        delay(tunnelEstablishDelay)
        return verifyTunnel(proxyPort = proxyPort, isDoubleVpn = doubleVpn)
    }

    // ----------------------------------------------------------- teardown

    /** Stops every engine, relay and the TUN. */
    internal suspend fun disconnectAll() {
        try { tun2socksEngine.stop() } catch (_: Exception) {}
        try { tunPfd?.close() } catch (_: Exception) {}
        tunPfd = null
        try { inProcessSocksProxy?.stop() } catch (_: Exception) {}
        inProcessSocksProxy = null
        stopDnsRelayQuietly()
        try { xrayEngine.disconnect() } catch (_: Exception) {}
        try { doubleVpnManager.disconnect() } catch (_: Exception) {}
        try { cloakEngine.disconnect() } catch (_: Exception) {}
        try { sshTunnelEngine.disconnect() } catch (_: Exception) {}
        try { trustTunnelEngine.disconnect() } catch (_: Exception) {}
        setActiveSocks5ProbePort(0)
    }

    // ---------------------------------------------------- messenger bypass

    internal fun isMessengerBypassAutoEnabled(): Boolean =
        getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("messenger_bypass_auto", true)

    internal suspend fun runMessengerBypassAuto() {
        startMessengerBypass()
    }

    /** Starts the local SOCKS5 bypass for Telegram and WhatsApp, then verifies the bridge. */
    internal suspend fun startMessengerBypass() {
        if (bypassActive) return
        val telegram = MessengerBypassEngine(this, MessengerBypassEngine.Kind.TELEGRAM, this) { onMessengerBypassUnhealthy() }
        val whatsApp = MessengerBypassEngine(this, MessengerBypassEngine.Kind.WHATSAPP, this) { onMessengerBypassUnhealthy() }
        telegram.start()
        whatsApp.start()
        bypassEngine = telegram
        whatsAppBypassEngine = whatsApp
        bypassActive = telegram.isRunning()
        logF("Messenger bypass started (active=$bypassActive)")
        if (bypassActive) verifyBridgeOrFailOpen(telegram)
    }

    internal fun onMessengerBypassUnhealthy() {
        logW("Messenger bypass unhealthy — stopping it")
        stopMessengerBypass()
    }

    private fun stopMessengerBypass() {
        bypassEngine?.stop()
        whatsAppBypassEngine?.stop()
        bypassEngine = null
        whatsAppBypassEngine = null
        if (bypassActive) logF("Messenger bypass stopped")
        bypassActive = false
    }
}
