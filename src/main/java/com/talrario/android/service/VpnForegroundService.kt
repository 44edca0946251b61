package com.talrario.android.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.util.CountryCodes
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
class VpnForegroundService : Hilt_VpnForegroundService(), TunManager.BuilderFactory {

    companion object {
        private const val TAG = "VpnForegroundService"

        const val ACTION_CONNECT = "com.talrario.android.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "com.talrario.android.ACTION_DISCONNECT"
        const val ACTION_START_BYPASS = "com.talrario.android.ACTION_START_BYPASS"
        const val ACTION_STOP_BYPASS = "com.talrario.android.ACTION_STOP_BYPASS"
        const val EXTRA_PROTOCOL = "extra_protocol"
        const val EXTRA_ALL_TRAFFIC = "extra_all_traffic"
        const val EXTRA_MANUAL_PROTOCOL_SWITCH = "EXTRA_MANUAL_PROTOCOL_SWITCH"
        private const val HEALTH_INTERVAL_MS = 30_000L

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
    @Inject lateinit var smartSelector: SmartProtocolSelector
    @Inject lateinit var notificationController: NotificationController
    @Inject lateinit var trafficMonitor: TrafficMonitor
    @Inject lateinit var vpnHotspotManager: VpnHotspotManager
    @Inject lateinit var serverProber: ServerProber
    @Inject lateinit var serverCache: ServerCache
    @Inject lateinit var dynamicServerResolver: DynamicServerResolver
    @Inject lateinit var serverHealthClient: ServerHealthClient
    @Inject lateinit var connectionReporter: ConnectionReporter
    @Inject lateinit var iranConnectivityProbe: IranConnectivityProbe
    @Inject lateinit var regionDetector: RegionDetector

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** State of this service: the one [globalVpnState] publishes. */
    internal val _state: MutableStateFlow<VpnState> get() = _globalVpnState

    /** Second state model (reconnect/waiting states), driven by [applyTransition]. */
    private var stateData = VpnStateData(VpnStateType.DISCONNECTED)

    internal var currentProtocol: VpnProtocol = VpnProtocol.AUTO
    internal var allTrafficEnabled = false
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
    internal val tunManager by lazy { TunManager(this) }
    private val availabilityMap by lazy { ProtocolAvailabilityMap(this) }
    private var watchdogJob: Job? = null
    private var trafficJob: Job? = null
    private var hevWedgeNotified = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var boundNetworkHandle = -1L
    private var callStateListener: Any? = null
    private var inCall = false
    internal var tunPfd: ParcelFileDescriptor? = null
    internal var inProcessSocksProxy: InProcessSocksProxy? = null
    internal var dnsRelayServer: DnsOverTcpRelay.Server? = null
    internal val lastFatalTunFailureReason = AtomicReference<String?>(null)
    internal val lastTransientTunFailure = AtomicBoolean(false)

    internal fun logF(msg: String) { Log.i(TAG, msg); FileLogger.i(TAG, msg) }
    internal fun logW(msg: String) { Log.w(TAG, msg); FileLogger.w(TAG, msg) }
    internal fun logE(msg: String) { Log.e(TAG, msg); FileLogger.e(TAG, msg) }

    override fun newBuilder(): VpnService.Builder = Builder()

    override fun onCreate() {
        super.onCreate()
        // NotificationController creates the notification channels.
        notificationController
        UnreachableCache.init(this)
        ServerLatencyCache.init(this)
        connectRequested = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("vpn_connect_requested", false)
        scope.launch { trafficMonitor.trafficState.collect(TrafficStateCollector(this@VpnForegroundService)) }
        registerNetworkCallback()
        registerCallStateListener()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val protocol = runCatching {
                    VpnProtocol.valueOf(intent.getStringExtra(EXTRA_PROTOCOL) ?: VpnProtocol.AUTO.name)
                }.getOrDefault(VpnProtocol.AUTO)
                allTrafficEnabled = intent.getBooleanExtra(EXTRA_ALL_TRAFFIC, false)
                currentProtocol = protocol
                startForeground(NotificationController.ID_VPN_STATUS, buildNotification("Подключение…"))
                connectRequested = true
                persistConnectRequested(true)
                consecutiveFailures = 0
                connectJob?.cancel()
                connectJob = scope.launch {
                    disconnectAll()
                    connectWithRetryForever(protocol)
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
                    vpnHotspotManager.onVpnDisconnected()
                    notificationController.notifyDisconnected()
                    globalExitIp = null
                    if (!bypassActive) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
            ACTION_START_BYPASS -> {
                startForeground(NotificationController.ID_VPN_STATUS, buildNotification("Обход для мессенджеров"))
                scope.launch { startMessengerBypassTask() }
            }
            ACTION_STOP_BYPASS -> {
                stopMessengerBypass()
                if (!connectRequested) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
            else -> {
                // Restarted by the system or started as always-on VPN: reconnect if it was wanted.
                if (connectRequested || alwaysOnEnabled) {
                    startForeground(NotificationController.ID_VPN_STATUS, buildNotification("Подключение…"))
                    connectJob?.cancel()
                    connectJob = scope.launch { reconnectWhenAlwaysOn() }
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
        unregisterCallbacks()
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
        NotificationCompat.Builder(this, NotificationController.CHANNEL_VPN)
            .setContentTitle("TALRARIO")
            .setContentText(text)
            .setSmallIcon(if (iconActive) android.R.drawable.ic_lock_lock else android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .build()

    internal fun updateNotification(text: String, iconActive: Boolean = false) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NotificationController.ID_VPN_STATUS, buildNotification(text, iconActive))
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

    internal fun detectConnectRegion(): UserRegion = regionDetector.detectRegionFast()

    /** Tells the user once per process that the native tunnel engine is wedged. */
    internal fun notifyHevWedgeOnce() {
        if (hevWedgeNotified) return
        hevWedgeNotified = true
        updateNotification("Сбой туннеля: перезапустите приложение")
    }

    /** Double VPN: an entry server chained to an exit server of another country. */
    internal suspend fun startDoubleVpnChain(): Boolean {
        val region = detectConnectRegion()
        val servers = dynamicServerResolver.getServers(VpnProtocol.TROJAN, region) +
            dynamicServerResolver.getServers(VpnProtocol.VLESS_REALITY, region)
        return try {
            doubleVpnManager.connect(doubleVpnManager.selectPair(servers, servers)).isSuccess
        } catch (e: Exception) {
            logW("Double VPN: ${e.message}")
            false
        }
    }

    internal suspend fun connectSingle(config: VpnConfig, allowDoubleVpn: Boolean = true): Boolean =
        connectSingleBody(allowDoubleVpn, config)

    /**
     * Резолв серверов для протокола; для явно выбранной страны применяет
     * политику страны.
     */
    private suspend fun resolveServersForProtocol(
        protocol: VpnProtocol,
        region: UserRegion,
        serverCode: String,
    ): List<VpnConfig> {
        // While the tunnel is poisoned, only TRUST_TUNNEL and AUTO still resolve servers; others get
        // an empty list.
        if (
            HevSocks5Tunnel.isPoisoned() &&
            protocol != VpnProtocol.TRUST_TUNNEL &&
            protocol != VpnProtocol.AUTO
        ) return emptyList()
        val servers = dynamicServerResolver.getServers(
            protocol = protocol,
            region = region,
            selectedCountry = serverCode,
        )
        return if (serverCode != "auto") {
            applyExplicitCountryPolicy(protocol, serverCode, servers)
        } else {
            servers
        }
    }

    /**
     * Резолвит все доступные конфиги для конкретного IP и протокола.
     */
    private suspend fun resolveServersForIp(
        protocol: VpnProtocol,
        serverIp: String,
    ): List<VpnConfig> {
        // While the tunnel is poisoned, only TRUST_TUNNEL resolves; AUTO also yields an empty list
        // here.
        if (HevSocks5Tunnel.isPoisoned() && protocol != VpnProtocol.TRUST_TUNNEL) return emptyList()
        return dynamicServerResolver.getServersForIp(protocol, serverIp)
    }

    /**
     * Explicit country: the endpoints the user picked come first, then the resolved servers that
     * the health feed knows for the country, then the feed's other servers of that country.
     */
    internal suspend fun applyExplicitCountryPolicy(
        protocol: VpnProtocol,
        serverCode: String,
        servers: List<VpnConfig>,
    ): List<VpnConfig> {
        val picked = PickerEndpoints.readFor(getSharedPreferences(PickerEndpoints.PREFS_NAME, Context.MODE_PRIVATE), serverCode)
        val pickerConfigs = servers.filter { c -> picked.any { it.host == c.serverHost && it.port == c.serverPort } }
        val feedIps = serverHealthClient.ipsForSelection(serverCode)
        val feedConfigs = (feedIps - servers.map { it.serverHost }.toSet())
            .flatMap { resolveServersForIp(protocol, it) }
        val merged = ExplicitCountryCandidates.merge(
            resolved = servers,
            pickerConfigs = pickerConfigs,
            feedConfigs = feedConfigs,
            hasFeed = feedIps.isNotEmpty(),
            inFeed = { it in feedIps },
        )
        if (merged.droppedNotInFeed.isNotEmpty()) logF("Explicit $serverCode: not in feed ${merged.droppedNotInFeed}")
        return merged.configs
    }

    // ------------------------------------------------------------ connect

    /**
     * Connects with [protocol] (AUTO = smart selection) through [SmartConnectionEngine]; with
     * always-on it keeps retrying with a growing pause until connected or no longer wanted.
     */
    internal suspend fun connectWithRetryForever(protocol: VpnProtocol) {
        currentProtocol = protocol
        while (true) {
            if (stateData.state == VpnStateType.DISCONNECTED) applyTransition(VpnEvent.UserConnect)
            _state.value = VpnState.Connecting
            if (connectOnce(protocol)) {
                consecutiveFailures = 0
                return
            }
            consecutiveFailures++
            if (!alwaysOnEnabled || !connectRequested) return
            showReconnectingForeground()
            delay(minOf(30_000L, 2_000L * consecutiveFailures))
        }
    }

    /** Always-on: reconnect with the protocol in use. */
    internal suspend fun reconnectWhenAlwaysOn() {
        // Suspends for as long as the retry loop runs with the current protocol.
        connectWithRetryForever(currentProtocol)
    }

    /** Reconnects with the current protocol after a call state change. */
    internal suspend fun connectAfterPhoneCall() {
        // Suspends for as long as the retry loop runs with the current protocol.
        connectWithRetryForever(currentProtocol)
    }

    private suspend fun connectOnce(protocol: VpnProtocol): Boolean {
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val selectedServer = prefs.getString("selected_server", "auto") ?: "auto"
        val region = detectConnectRegion()
        val serverCodes = serverHealthClient.getHealthData().orEmpty()
            .mapNotNull { CountryCodes.codeForName(it.country) }.distinct()
        val dvpn = prefs.getBoolean("doubleVpnEnabled", false) && isDoubleVpnAllowed()
        lastFatalTunFailureReason.set(null)
        lastTransientTunFailure.set(false)
        val engine = SmartConnectionEngine(
            availabilityMap = availabilityMap,
            connectSingle = { connectSingle(it) },
            verifyTunnel = { port -> verifyTunnel(port) },
            getServers = { p, code -> resolveServersForProtocol(p, region, code) },
            teardownFailed = { disconnectAll() },
            getServersForIp = { p, ip -> resolveServersForIp(p, ip) },
            getWorkingPairs = { code ->
                val ips = serverHealthClient.ipsForSelection(code)
                serverHealthClient.getWorkingPairs().filter { ips.isEmpty() || it.serverIp in ips }
            },
            getAllServerCodes = { serverCodes },
            getOperatorProtocolPriority = { smartSelector.protocolList(currentNetworkType()) },
            isDvpnActive = { dvpn },
            awaitTrustTunnelConnected = { awaitTrustTunnelConnected() },
            onUnreachable = { host, port, _, _ -> UnreachableCache.note(host, port) },
        )
        val result = try {
            engine.connect(selectedServer, if (protocol == VpnProtocol.AUTO) null else protocol)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            logE("connect failed: ${e.message}")
            ConnectionResult(success = false)
        }
        val config = result.config
        if (result.success && config != null) {
            serverCache.save(config)
            globalExitIp = config.serverHost
            _state.value = VpnState.Connected(config.protocol, config.serverName, config.transport, config.serverHost)
            applyTransition(VpnEvent.ConnectSuccess(config.serverName, config.protocol.name))
            notificationController.notifyConnected(config.protocol, config.serverName, 0)
            vpnHotspotManager.onVpnReconnected()
            logF("Connected: ${config.protocol} → ${config.serverName} after ${result.attempts} attempt(s)")
            startHealthWatchdog(config)
            startTrafficPolling(config.protocol)
            return true
        }
        disconnectAll()
        val reason = when {
            result.localNetworkFailure -> VpnFailReason.NETWORK_UNAVAILABLE
            lastFatalTunFailureReason.get() != null -> VpnFailReason.UNKNOWN
            else -> VpnFailReason.ALL_PROTOCOLS_FAILED
        }
        val detail = lastFatalTunFailureReason.get() ?: "Не удалось подключиться (${result.attempts} попыток)"
        _state.value = VpnState.Error(reason, detail, offerAutoFallback = protocol != VpnProtocol.AUTO)
        // Hotspot kill switch: tethered clients lose routing with the VPN.
        vpnHotspotManager.onVpnDisconnected()
        applyTransition(if (stateData.state == VpnStateType.RECONNECTING) VpnEvent.ReconnectFailed else VpnEvent.ConnectFailed)
        updateNotification(detail)
        return false
    }

    /** Probes the tunnel every [HEALTH_INTERVAL_MS]; soft then hard reconnect on failures. */
    private fun startHealthWatchdog(config: VpnConfig) {
        watchdogJob?.cancel()
        healthChecker.reset()
        watchdogJob = scope.launch {
            while (true) {
                delay(HEALTH_INTERVAL_MS)
                val result = healthChecker.recordProbeResult(healthProbe(config))
                if (result.shouldReconnect) {
                    logW("WATCHDOG: ${result.consecutiveFailures} failed probes — reconnecting")
                    applyTransition(VpnEvent.HealthCheckFailed)
                    connectJob?.cancel()
                    // The dead pair is left out for the rest of the session.
                    availabilityMap.markDead(config.serverHost, config.protocol)
                    connectJob = scope.launch {
                        if (currentProtocol == VpnProtocol.AUTO) healthReconnect(config.protocol, config.serverHost)
                        else runHealthWatchdogReconnect()
                    }
                    return@launch
                } else if (result.shouldSoftReconnect) {
                    softReconnect(config.protocol)
                }
            }
        }
    }

    /** Traffic counters for the traffic limit and the on-screen speed. */
    private fun startTrafficPolling(protocol: VpnProtocol) {
        trafficJob?.cancel()
        lastRxBytes = android.net.TrafficStats.getTotalRxBytes().coerceAtLeast(0L)
        lastTxBytes = android.net.TrafficStats.getTotalTxBytes().coerceAtLeast(0L)
        lastUidRxBytes = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(0L)
        lastUidTxBytes = android.net.TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(0L)
        trafficJob = scope.launch {
            launch { pollTraffic(this@VpnForegroundService, getSystemService(PowerManager::class.java), android.os.Process.myUid(), protocol) }
            var last = tun2socksEngine.getTrafficStats()
            while (true) {
                delay(1_000)
                val now = tun2socksEngine.getTrafficStats()
                VpnStateHolder.currentDownloadSpeed.value = (now.rxBytes - last.rxBytes).coerceAtLeast(0L).toDouble()
                VpnStateHolder.currentUploadSpeed.value = (now.txBytes - last.txBytes).coerceAtLeast(0L).toDouble()
                last = now
            }
        }
    }

    // ------------------------------------------------- network and calls

    private fun currentNetworkType(): NetworkType {
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return NetworkType.NONE
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.NONE
        }
    }

    /** Re-binds the main VPN (not the bypass-only TUN) to [network]. */
    internal fun updateUnderlyingNetworkIfMainVpn(network: Network) {
        if (tunPfd == null) return
        tunManager.updateUnderlyingNetwork(network)
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val handle = network.networkHandle
                val previous = boundNetworkHandle
                boundNetworkHandle = handle
                if (previous == -1L || previous == handle) return
                when {
                    stateData.state == VpnStateType.WAITING_FOR_NETWORK -> {
                        applyTransition(VpnEvent.NetworkFound)
                        connectJob?.cancel()
                        connectJob = scope.launch { reconnectAfterNetworkReturn(network) }
                    }
                    _state.value !is VpnState.Connected || isReconnectingFromNetworkChange -> Unit
                    cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ->
                        scope.launch { wifiRebindFallback(network, handle) }
                    else -> {
                        isReconnectingFromNetworkChange = true
                        applyTransition(VpnEvent.NetworkChanged)
                        connectJob?.cancel()
                        connectJob = scope.launch {
                            try {
                                delay(500) // let network settle
                                // Re-bind to the new underlying network.
                                updateUnderlyingNetworkIfMainVpn(network)
                                smartSelector.clearCache() // purge stale results so the scorer reflects the new underlying network
                                // Tear down and force a reconnect so the tunnel runs over the new underlying network.
                                disconnectAll()
                                // Short gap so teardown finishes before the retry loop starts connecting.
                                delay(300)
                                // AUTO lets the selector pick afresh now that its cache is cleared.
                                connectWithRetryForever(VpnProtocol.AUTO)
                            } finally {
                                // Always re-arm, whether connectWithRetryForever returned, was cancelled, or threw.
                                isReconnectingFromNetworkChange = false
                            }
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                if (network.networkHandle != boundNetworkHandle || _state.value !is VpnState.Connected) return
                val active = cm.activeNetwork
                if (active == null) {
                    applyTransition(VpnEvent.NetworkLost)
                    return
                }
                boundNetworkHandle = active.networkHandle
                if (isReconnectingFromNetworkChange) return
                isReconnectingFromNetworkChange = true
                applyTransition(VpnEvent.NetworkChanged)
                val type = if (cm.getNetworkCapabilities(active)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) NetworkType.WIFI else NetworkType.MOBILE
                connectJob?.cancel()
                connectJob = scope.launch { reconnectAfterNetworkLost(active, type) }
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (e: Exception) {
            logW("registerDefaultNetworkCallback failed: ${e.message}")
        }
    }

    /** Call ended (idle after a call): check the tunnel, reconnect if it dropped. */
    private fun onCallState(state: Int) {
        if (state == TelephonyManager.CALL_STATE_IDLE && inCall) {
            inCall = false
            scope.launch { handlePhoneCallEnded() }
        } else if (state != TelephonyManager.CALL_STATE_IDLE) {
            inCall = true
        }
    }

    private fun registerCallStateListener() {
        val tm = getSystemService(TelephonyManager::class.java) ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = onCallState(state)
                }
                tm.registerTelephonyCallback(mainExecutor, cb)
                callStateListener = cb
            } else {
                @Suppress("DEPRECATION")
                val l = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = onCallState(state)
                }
                @Suppress("DEPRECATION")
                tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
                callStateListener = l
            }
        } catch (e: SecurityException) {
            // READ_PHONE_STATE not granted: no call-state reconnects.
            logW("call state listener: ${e.message}")
        }
    }

    private fun unregisterCallbacks() {
        val cm = getSystemService(ConnectivityManager::class.java)
        networkCallback?.let { try { cm?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        networkCallback = null
        val tm = getSystemService(TelephonyManager::class.java)
        val l = callStateListener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && l is TelephonyCallback) tm?.unregisterTelephonyCallback(l)
        @Suppress("DEPRECATION")
        if (l is PhoneStateListener) tm?.listen(l, PhoneStateListener.LISTEN_NONE)
        callStateListener = null
    }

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
        watchdogJob?.cancel()
        trafficJob?.cancel()
        VpnStateHolder.currentDownloadSpeed.value = 0.0
        VpnStateHolder.currentUploadSpeed.value = 0.0
        try { tun2socksEngine.stop() } catch (_: Exception) {}
        try { tunPfd?.close() } catch (_: Exception) {}
        tunPfd = null
        try { inProcessSocksProxy?.stop() } catch (_: Exception) {}
        inProcessSocksProxy = null
        stopDnsRelayQuietly()
        // The SSH engine listens on 10808 in this process: closed before xray kills that port's holder.
        try { sshTunnelEngine.disconnect() } catch (_: Exception) {}
        try { xrayEngine.disconnect() } catch (_: Exception) {}
        try { doubleVpnManager.disconnect() } catch (_: Exception) {}
        try { cloakEngine.disconnect() } catch (_: Exception) {}
        try { trustTunnelEngine.disconnect() } catch (_: Exception) {}
        // Back to the xray SOCKS port, the one the xray path leaves in place.
        setActiveSocks5ProbePort(XrayEngine.SOCKS5_PORT)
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
