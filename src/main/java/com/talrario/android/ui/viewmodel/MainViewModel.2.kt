package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.TokenRefresher
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanCache
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.CloakEngine
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.service.ServerCache
import com.talrario.android.service.TrafficMonitor
import com.talrario.android.service.XrayEngine
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.NetworkErrorHandler
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class MainViewModel @Inject constructor(
    private val xrayEngine: XrayEngine,
    private val cloakEngine: CloakEngine,
    private val trafficMonitor: TrafficMonitor,
    private val updateManager: AppUpdateManager,
    private val licenseRepo: LicenseRepository,
    private val networkErrorHandler: NetworkErrorHandler,
    private val tokenStore: com.talrario.android.data.local.TokenStore,
    private val tokenRefresher: TokenRefresher,
    private val deviceSyncManager: DeviceSyncManager,
    private val serverCache: ServerCache,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    // VPN State
    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    // Optimistic UI state
    private val _optimisticState = MutableStateFlow<VpnState?>(null)
    val optimisticState: StateFlow<VpnState?> = _optimisticState.asStateFlow()
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    val trafficState: StateFlow<TrafficState> = trafficMonitor.trafficState

    // Update state
    val updateState: StateFlow<AppUpdateManager.UpdateState> = updateManager.state

    // Licensing states
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    private val _licenseResult = MutableStateFlow<Boolean?>(null)
    val licenseResult: StateFlow<Boolean?> = _licenseResult.asStateFlow()

    // Activation result message
    private val _activationState = MutableStateFlow("idle")
    val activationState: StateFlow<String> = _activationState.asStateFlow()

    // Upgrade processing state
    val isUpgrading: StateFlow<Boolean> = MutableStateFlow(false)

    // Selected VPN protocol
    private val _currentProtocol = MutableStateFlow(VpnProtocol.AUTO)
    val currentProtocol: StateFlow<VpnProtocol> = _currentProtocol.asStateFlow()

    // Protocol switching state (for loading indicator)
    private val _isSwitchingProtocol = MutableStateFlow(false)
    val isSwitchingProtocol: StateFlow<Boolean> = _isSwitchingProtocol.asStateFlow()

    // License display either from DB/API or cached defaults
    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    private val _isProfessional = MutableStateFlow(false)
    val isProfessional: StateFlow<Boolean> = _isProfessional.asStateFlow()

    // Double VPN state
    private val _doubleVpnEnabled = MutableStateFlow(
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("doubleVpnEnabled", false)
    )
    val doubleVpnEnabled: StateFlow<Boolean> = _doubleVpnEnabled.asStateFlow()

    // Plan capabilities
    private val _canUseDoubleVpn = MutableStateFlow(false)
    val canUseDoubleVpn: StateFlow<Boolean> = _canUseDoubleVpn.asStateFlow()

    private val _canUseHotspot = MutableStateFlow(false)
    val canUseHotspot: StateFlow<Boolean> = _canUseHotspot.asStateFlow()

    private val _planDisplayName = MutableStateFlow("")
    val planDisplayName: StateFlow<String> = _planDisplayName.asStateFlow()

    // Upgrade modal
    private val _showUpgradeModal = MutableStateFlow(false)
    val showUpgradeModal: StateFlow<Boolean> = _showUpgradeModal.asStateFlow()

    // Offline status from NetworkErrorHandler
    val isOffline: StateFlow<Boolean> = networkErrorHandler.isOffline

    // Session traffic rate (for speed display)
    private val _downloadSpeed = MutableStateFlow(0.0)
    val downloadSpeed: StateFlow<Double> = _downloadSpeed.asStateFlow()

    private val _uploadSpeed = MutableStateFlow(0.0)
    val uploadSpeed: StateFlow<Double> = _uploadSpeed.asStateFlow()

    // SharedPreferences for persisting settings
    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    // Global traffic toggle: false = split tunneling, true = all traffic through VPN
    private val _allTrafficEnabled = MutableStateFlow(false)
    val allTrafficEnabled: StateFlow<Boolean> = _allTrafficEnabled.asStateFlow()

    // Manual protocol selection: null = auto, non-null = user chose specific protocol
    private val _userSelectedProtocol = MutableStateFlow<VpnProtocol?>(null)
    val userSelectedProtocol: StateFlow<VpnProtocol?> = _userSelectedProtocol.asStateFlow()

    // Login state
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    // Tunnel health
    private val _tunnelDegraded = MutableStateFlow(false)
    val tunnelDegraded: StateFlow<Boolean> = _tunnelDegraded.asStateFlow()

    // Network environment info (location, ISP, operator)
    private val _networkLocationInfo = MutableStateFlow<String?>(null)
    val networkLocationInfo: StateFlow<String?> = _networkLocationInfo.asStateFlow()

    private val _networkIspInfo = MutableStateFlow<String?>(null)
    val networkIspInfo: StateFlow<String?> = _networkIspInfo.asStateFlow()

    private val _networkEnvInfo = MutableStateFlow<String?>(null)
    val networkEnvInfo: StateFlow<String?> = _networkEnvInfo.asStateFlow()

    private val _detectedCountryCode = MutableStateFlow<String?>(null)
    val detectedCountryCode: StateFlow<String?> = _detectedCountryCode.asStateFlow()

    // My IP display
    private val _myIpState = MutableStateFlow(MyIpState(needsVpn = true))
    val myIpState: StateFlow<MyIpState> = _myIpState.asStateFlow()

    private val connectivityManager: ConnectivityManager
    private val networkChangeCallback: ConnectivityManager.NetworkCallback
    private val serverChangeListener: SharedPreferences.OnSharedPreferenceChangeListener

    init {
        // Load initial traffic toggle state
        _allTrafficEnabled.value = prefs.getBoolean("all_traffic", false)
        // Migrate: if saved server was openrus, reset to auto
        val savedServer = prefs.getString("selected_server", "auto") ?: "auto"
        // A stored "openrus" selection is replaced with "auto" once at startup.
        if (savedServer == "openrus") {
            prefs.edit().putString("selected_server", "auto").apply()
            Log.i("MainViewModel", "Reset Openrus server to auto on startup")
        }
        // The cached plan fills the plan flags synchronously so the UI has values before the async
        // re-verify or JWT lookup below can replace them.
        val cachedPlan = PlanCache.read(prefs)
        _isPremium.value = cachedPlan.isPremium
        _planDisplayName.value = getPlanDisplayName(cachedPlan)
        _isProfessional.value = cachedPlan.isProfessional
        _canUseDoubleVpn.value = cachedPlan.isDoubleVpnEntitled
        _canUseHotspot.value = cachedPlan.isHotspotEntitled
        Log.i("MainViewModel", "init: cachedPlan=$cachedPlan, premium=${_isPremium.value}, professional=${_isProfessional.value}, doubleVpn=${_canUseDoubleVpn.value}")
        // Reset doubleVpnEnabled if plan doesn't include Double VPN
        if (!_canUseDoubleVpn.value && _doubleVpnEnabled.value) {
            _doubleVpnEnabled.value = false
            prefs.edit().putBoolean("doubleVpnEnabled", false).apply()
            Log.i("MainViewModel", "init: Double VPN disabled (plan not entitled)")
        }
        val deviceId = prefs.getString("device_id", "") ?: ""
        trafficMonitor.configure(cachedPlan, deviceId)

        // Reset traffic baseline on first launch after app update
        val lastVer = prefs.getString("last_app_version", "") ?: ""
        val currentVer = "1.0.156"
        // An empty stored version also differs, so a first install takes this path and clears the
        // traffic baseline too.
        if (lastVer != currentVer) {
            Log.i("MainViewModel", "App version changed: $lastVer → $currentVer, resetting traffic baseline")
            trafficMonitor.clearTrafficBaseline(context)
            prefs.edit().putString("last_app_version", currentVer).apply()
            // Reset the daily counter, then load today's usage
            viewModelScope.launch {
                // Runs in order inside one coroutine: the counter is reset before today's usage is
                // loaded.
                trafficMonitor.resetDailyCounter()
                trafficMonitor.loadTodayUsage()
            }
        } else {
            // Normal restart: load today's usage
            viewModelScope.launch {
                trafficMonitor.loadTodayUsage()
            }
        }

        // Check for updates
        viewModelScope.launch {
            updateManager.checkForUpdate()
        }

        observeConnectedProtocol()

        // Force re-verify activation_code for cached BASIC/FREE plans.
        viewModelScope.launch {
            val cachedLicense = licenseRepo.getCachedLicense()
            // Only BASIC and FREE cached plans with a non-blank activation code are re-checked; a
            // failed result keeps the cached values.
            if (cachedLicense != null && cachedLicense.activationCode.isNotBlank() &&
                (cachedLicense.planType == PlanType.BASIC || cachedLicense.planType == PlanType.FREE)) {
                Log.i("MainViewModel", "Cached plan is ${cachedLicense.planType}, force re-verifying activation_code...")
                val reVerifyResult = licenseRepo.activateLicense(cachedLicense.activationCode)
                if (reVerifyResult.isSuccess) {
                    val freshInfo = reVerifyResult.getOrNull()
                    // A successful result with no info is treated as FREE.
                    val freshPlan = freshInfo?.planType ?: PlanType.FREE
                    Log.i("MainViewModel", "Force re-verify result: planType=$freshPlan")
                    updatePlanDisplay(freshPlan)
                    val dId = prefs.getString("device_id", "") ?: ""
                    trafficMonitor.configure(freshPlan, dId)
                }
            }
        }

        // Check login state and load license from JWT or cache
        viewModelScope.launch {
            Log.e("MainViewModel", "=== LOGIN CHECK START ===")
            var hasJwt = tokenStore.hasTokens()
            Log.e("MainViewModel", "Initial hasTokens()=${hasJwt}")
            // If access token is expired/missing but refresh token exists, auto-refresh
            val refreshToken = tokenStore.getRefreshToken()
            Log.e("MainViewModel", "Has refresh token: ${refreshToken != null}, len=${refreshToken?.length ?: 0}")
            // A refresh is tried only when there is no usable access token but a refresh token
            // exists; an exception leaves hasJwt false.
            if (!hasJwt && refreshToken != null) {
                Log.e("MainViewModel", "Access token expired, attempting refresh...")
                try {
                    // Refresh through the shared TokenRefresher
                    val newToken = withContext(Dispatchers.IO) { tokenRefresher.newToken(this@MainViewModel) }
                    hasJwt = newToken != null
                    Log.e("MainViewModel", "Token refresh result: success=$hasJwt, newTokenLen=${newToken?.length ?: 0}")
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Token refresh EXCEPTION: ${e.message}", e)
                }
            }
            Log.e("MainViewModel", "Final hasJwt=$hasJwt → isLoggedIn=$hasJwt")
            Log.e("MainViewModel", "=== LOGIN CHECK END ===")
            // Set after any refresh attempt, so a successful refresh counts as logged in.
            _isLoggedIn.value = hasJwt
            if (hasJwt) {
                val licenseResult = licenseRepo.getLicenseByJwt()
                if (licenseResult.isSuccess) {
                    val licenseInfo = licenseResult.getOrNull()
                    val licensePlan = licenseInfo?.planType ?: PlanType.FREE
                    updatePlanDisplay(licensePlan)
                    val deviceId = prefs.getString("device_id", "") ?: ""
                    trafficMonitor.configure(licensePlan, deviceId)
                    Log.i("MainViewModel", "License from JWT: planType=$licensePlan, isPremium=${_isPremium.value}, isProfessional=${_isProfessional.value}")

                    // If license includes an activation code, register this device so
                    // it appears in the device manager, then start polling.
                    val activationCode = licenseInfo?.activationCode
                    // Polling starts only if registration did not throw; a failed registration
                    // ends this coroutine before polling.
                    if (!activationCode.isNullOrBlank()) {
                        try {
                            deviceSyncManager.registerDevice(activationCode)
                        } catch (_: Exception) {
                            // Registration failed: skip polling
                            return@launch
                        }
                        // A failure to start polling is ignored; the license and plan display are
                        // already applied.
                        try {
                            deviceSyncManager.startPolling(activationCode)
                        } catch (_: Exception) {
                        }
                    }
                } else {
                    // When the JWT lookup fails, the cached license decides the plan, falling back
                    // to FREE when nothing is cached.
                    val cached = licenseRepo.getCachedLicense()
                    val fallback = cached?.planType ?: PlanType.FREE
                    updatePlanDisplay(fallback)
                    val dId = prefs.getString("device_id", "") ?: ""
                    trafficMonitor.configure(fallback, dId)
                    Log.w("MainViewModel", "License JWT failed, using cache: planType=$fallback")
                }
            } else {
                val cached = licenseRepo.getCachedLicense()
                val plan = cached?.planType ?: PlanType.FREE
                updatePlanDisplay(plan)
                val dId = prefs.getString("device_id", "") ?: ""
                trafficMonitor.configure(plan, dId)
                Log.i("MainViewModel", "No JWT, using cache: planType=$plan")
            }
        }

        // Collect traffic state
        viewModelScope.launch {
            // Each traffic update is passed on to the usage counter for as long as the ViewModel
            // scope lives.
            trafficMonitor.trafficState.collect { traffic ->
                trafficMonitor.addTrafficUsage(traffic.bytesInPerSec, traffic.bytesOutPerSec, context)
            }
        }

        // Network connectivity monitor
        viewModelScope.launch {
            // Polls for the life of the ViewModel; cancelling viewModelScope ends it.
            while (true) {
                networkErrorHandler.checkConnectivity()
                delay(60_000) // check every minute
            }
        }

        // Persistent speed monitor — measures speed while connected
        viewModelScope.launch {
            var prevRx = android.net.TrafficStats.getTotalRxBytes()
            var prevTx = android.net.TrafficStats.getTotalTxBytes()
            var prevTime = System.currentTimeMillis()

            while (true) {
                // Reads the current state on every pass, so the loop falls back to this branch at
                // the next tick after a disconnect.
                if (_vpnState.value !is VpnState.Connected) {
                    // Disconnected — show zeros, wait for next connection
                    _downloadSpeed.value = 0.0
                    _uploadSpeed.value = 0.0
                    // Wait for connected state
                    _vpnState.first { it is VpnState.Connected }
                    // Reset monitor
                    prevRx = android.net.TrafficStats.getTotalRxBytes()
                    prevTx = android.net.TrafficStats.getTotalTxBytes()
                    prevTime = System.currentTimeMillis()
                    continue
                }

                delay(1000)
                val now = System.currentTimeMillis()
                // Measures real elapsed time instead of trusting the nominal 1 s delay, so a late
                // wakeup does not inflate the rate.
                val elapsed = (now - prevTime) / 1000.0
                // Guards the division; if the clock has not advanced, the previous counters are
                // kept and this interval's bytes go into the next sample.
                if (elapsed > 0) {
                    val currentRx = android.net.TrafficStats.getTotalRxBytes()
                    val currentTx = android.net.TrafficStats.getTotalTxBytes()
                    // Clamp against negative deltas from TrafficStats jumps
                    val rxDelta = (currentRx - prevRx).coerceAtLeast(0L)
                    val txDelta = (currentTx - prevTx).coerceAtLeast(0L)
                    // Bytes to megabits per second: 2,500,000 bytes over 2.0 s gives 2,500,000 * 8
                    // / 2,000,000 = 10.0.
                    _downloadSpeed.value = rxDelta * 8.0 / (elapsed * 1_000_000)
                    _uploadSpeed.value = txDelta * 8.0 / (elapsed * 1_000_000)
                    prevRx = currentRx
                    prevTx = currentTx
                }
                prevTime = now
            }
        }

        // Listen for network changes to refresh operator info
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback has no reference to the app's own tunnel; it just skips any network with
        // VPN transport so the tunnel coming up or down does not refresh or clear operator info.
        networkChangeCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Ignore our VPN tunnel, only react to real networks
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // Capabilities can be null for a network that is already gone; the null check
                // treats that as a real network.
                val isVpnTransport = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                if (isVpnTransport) {
                    return
                }
                // Real network changed — refresh operator info
                Log.i("MainViewModel", "Network changed (onAvailable) — refreshing operator info")
                // The delay gives the new network time to settle before operator info is looked
                // up.
                refreshNetworkEnv(settleDelayMs = 1000L)
                refreshMyIp()
            }
            override fun onLost(network: Network) {
                // Network lost — clear old operator info immediately.
                // Skip if this was a VPN tunnel
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                val isVpnTransport = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                if (isVpnTransport) return
                Log.i("MainViewModel", "Real network lost — clearing operator info")
                // Operator info is cleared right away on loss, so stale data from the old network
                // is not shown.
                _networkEnvInfo.value = null
                _networkLocationInfo.value = null
                _networkIspInfo.value = null
            }
        }

        // Listen for server selection changes from the server picker (SharedPreferences flag)
        serverChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "server_changed_reconnect" && prefs.getBoolean("server_changed_reconnect", false)) {
                prefs.edit().putBoolean("server_changed_reconnect", false).apply()
                Log.i("MainViewModel", "Server changed from picker — applying rotation + reconnect")
                viewModelScope.launch {
                    // Reconnect so the newly picked server takes effect
                    disconnect()
                    connect()
                }
            }
        }

        // Only networks with INTERNET capability trigger the callback.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkChangeCallback,
        )

        // The listener field is held by the ViewModel because SharedPreferences keeps listeners
        // through weak references; a lambda held nowhere else could be collected and stop firing.
        prefs.registerOnSharedPreferenceChangeListener(serverChangeListener)

        // Load network environment info
        refreshNetworkEnv()

        // Periodically refresh my IP
        startMyIpPeriodicRefresh()
    }

}
