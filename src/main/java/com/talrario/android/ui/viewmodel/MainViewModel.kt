package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.TokenRefresher
import com.talrario.android.data.local.TokenStore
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
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.service.XrayEngine
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.NetworkErrorHandler
import com.talrario.android.util.RegionSignals
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * AUTO comes first, so cycling from the start offers automatic selection before any concrete
 * protocol.
 */
private val PROTOCOL_CYCLE: List<VpnProtocol> = listOf(
    VpnProtocol.AUTO, VpnProtocol.TRUST_TUNNEL, VpnProtocol.SSH_TUNNEL,
    VpnProtocol.CLOAK_OPENVPN, VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN
)

private val PROTOCOL_CYCLE_PRO: List<VpnProtocol> = listOf(
    VpnProtocol.AUTO, VpnProtocol.TRUST_TUNNEL, VpnProtocol.SSH_TUNNEL,
    VpnProtocol.CLOAK_OPENVPN, VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN
)

// Rotation used when changing servers; AUTO is not part of it.
private val SERVER_CHANGE_ROTATION: List<VpnProtocol> = listOf(
    VpnProtocol.TRUST_TUNNEL, VpnProtocol.SSH_TUNNEL,
    VpnProtocol.CLOAK_OPENVPN, VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN
)

@HiltViewModel
class MainViewModel @Inject constructor(
    private val xrayEngine: XrayEngine,
    private val cloakEngine: CloakEngine,
    private val trafficMonitor: TrafficMonitor,
    private val updateManager: AppUpdateManager,
    private val licenseRepo: LicenseRepository,
    private val networkErrorHandler: NetworkErrorHandler,
    private val tokenStore: TokenStore,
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
    private val _myIpState = MutableStateFlow(MyIpState())
    val myIpState: StateFlow<MyIpState> = _myIpState.asStateFlow()

    /**
     * True while an IP refresh is in flight; further refresh requests are ignored until it ends.
     */
    private var myIpRefreshing = false
    private var myIpTimer: Job? = null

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
                    val newToken = withContext(Dispatchers.IO) { tokenRefresher.refreshSync() }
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
            // Shows the upgrade modal only when the limit is exceeded and the user is not premium.
            trafficMonitor.trafficState.collect { value ->
                if (value.isLimitExceeded && !_isPremium.value) {
                    _showUpgradeModal.value = true
                }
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
                // Reconnect so the newly picked server takes effect
                reconnectOnServerChange()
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


    fun setDoubleVpnEnabled(enabled: Boolean) {
        val canUse = _canUseDoubleVpn.value
        val plan = _planDisplayName.value
        Log.i("MainViewModel",
            "Double VPN setDoubleVpnEnabled called: enabled=$enabled, canUse=$canUse, plan='$plan'")
        // Only enabling is gated by entitlement, so a user can always turn Double VPN off, even on
        // a plan that doesn't allow it.
        if (enabled && !_canUseDoubleVpn.value) {
            Log.w("MainViewModel",
                "Double VPN: refused — plan '${_planDisplayName.value}' is not entitled")
            return
        }
        // Repeated calls with the same value return early and don't trigger a needless reconnect.
        if (_doubleVpnEnabled.value == enabled) {
            Log.i("MainViewModel", "Double VPN: no change, already $enabled")
            return
        }
        _doubleVpnEnabled.value = enabled
        // Written before the reconnect, because the service reads this preference when it handles
        // ACTION_CONNECT.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("doubleVpnEnabled", enabled)
            .apply()
        Log.i("MainViewModel", "Double VPN: state changed to $enabled, pref saved")
        reconnectForDoubleVpn(enabled)
    }

    // Re-sends ACTION_CONNECT so the service picks up the new Double VPN setting, then waits
    // up to 10 s for the tunnel to settle before clearing the processing/optimistic state.
    private fun reconnectForDoubleVpn(enabled: Boolean) {
        // Only reconnects a live tunnel that is not already busy. When disconnected, the saved
        // preference is picked up on the next connect.
        if (vpnState.value is VpnState.Connected && !_isProcessing.value && !_isSwitchingProtocol.value) {
            viewModelScope.launch {
                _isProcessing.value = true
                // Shows Connecting at once. It is cleared in the finally block, or right away if
                // sending the intent throws.
                _optimisticState.value = VpnState.Connecting
                try {
                    // Clears the server cache before reconnecting, so the service resolves servers
                    // afresh under the new Double VPN setting.
                    serverCache.clear()
                    val intent = Intent(context, VpnForegroundService::class.java)
                    intent.action = "com.talrario.android.ACTION_CONNECT"
                    // The Double VPN flag itself is not put in the intent. The service reads it
                    // from the preference written just before this call.
                    intent.putExtra("extra_protocol", currentProtocol.value.name)
                    intent.putExtra("extra_all_traffic", _allTrafficEnabled.value)
                    context.startService(intent)
                    Log.i("MainViewModel",
                        "Double VPN toggle: sent ACTION_CONNECT with doubleVpn=$enabled (from prefs)")
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Double VPN reconnect error: ${e.message}", e)
                    _optimisticState.value = null
                } finally {
                    // Runs even when the connect intent failed, so processing is always cleared.
                    // The loop polls every 100 ms for up to 100 polls (10 000 ms) and exits early
                    // once the service reports Connected or Error.
                    var waitedMs = 0
                    while (waitedMs < 10000) {
                        val state = vpnState.value
                        if (state is VpnState.Connected || state is VpnState.Error) {
                            break
                        }
                        delay(100L)
                        waitedMs += 100
                    }
                    // These two writes run after the wait or the timeout, whichever comes first.
                    // Without them a stuck reconnect would leave the UI in Connecting with the
                    // toggle disabled.
                    _isProcessing.value = false
                    _optimisticState.value = null
                }
            }
        }
    }

    // Maps a typed PlanType to the Russian display name shown next to the app title.
    private fun getPlanDisplayName(planType: PlanType): String = when (planType) {
        // FREE maps to the empty string, which the UI treats as having no plan name.
        PlanType.FREE -> ""
        PlanType.BASIC -> "БАЗОВЫЙ"
        PlanType.STANDARD -> "СТАНДАРТНЫЙ"
        PlanType.OPTIMAL -> "ОПТИМАЛЬНЫЙ"
        // PRO and PROFESSIONAL share one display name.
        PlanType.PRO, PlanType.PROFESSIONAL -> "ПРОФИ"
        PlanType.BUSINESS -> "БИЗНЕС"
        PlanType.CORPORATE -> "КОРПОРАТИВНЫЙ"
    }

    // Updates everything derived from the current plan:
    // display name, premium flags, Double VPN and hotspot entitlement, and persisted plan cache.
    private fun updatePlanDisplay(planType: PlanType) {
        val displayName = getPlanDisplayName(planType)
        _planDisplayName.value = displayName
        _isPremium.value = planType.isPremium
        _isProfessional.value = planType.isProfessional
        // Runs after the premium flags are set, so the Double VPN flows always match the same
        // plan.
        applyDoubleVpnEntitlement(planType)
        _canUseHotspot.value = planType.isHotspotEntitled
        // Caches the plan type, its display name and the premium flag for later use. Because the
        // write uses apply(), it is asynchronous.
        prefs.edit()
            .putBoolean("is_premium", _isPremium.value)
            .putString("cached_plan_type", planType.storageKey)
            .putString("cached_plan_name", displayName)
            .apply()
    }

    // Applies the plan's Double VPN entitlement. When the plan is not entitled, forces the
    // persisted preference off as well as the UI flow.
    private fun applyDoubleVpnEntitlement(planType: PlanType) {
        val entitled = planType.isDoubleVpnEntitled
        _canUseDoubleVpn.value = entitled
        // Turning the feature off on a downgrade also clears the stored preference. Otherwise a
        // later connect would still read it as true.
        if (!entitled && _doubleVpnEnabled.value) {
            _doubleVpnEnabled.value = false
            prefs.edit().putBoolean("doubleVpnEnabled", false).apply()
            Log.i("MainViewModel", "Double VPN: disabled — plan $planType is not entitled")
        }
    }

    fun setAllTraffic(enabled: Boolean, onRequestPermission: () -> Unit) {
        // Ignored while a connect or protocol switch is already in flight, so neither the pref nor
        // the routing mode changes mid-transition.
        if (_isProcessing.value || _isSwitchingProtocol.value) return
        // The setting is persisted even when no tunnel is running, so the next connect reads it.
        prefs.edit().putBoolean("all_traffic", enabled).apply()
        _allTrafficEnabled.value = enabled
        Log.i(TAG, "All-traffic mode: $enabled")

        // Reconnect so the running tunnel picks up the new routing mode
        if (vpnState.value is VpnState.Connected) {
            viewModelScope.launch {
                _isProcessing.value = true
                // The UI shows Connecting right away instead of waiting for the service to report
                // it.
                _optimisticState.value = VpnState.Connecting
                try {
                    serverCache.clear()
                    val intent = Intent(context, VpnForegroundService::class.java).apply {
                        action = "com.talrario.android.ACTION_CONNECT"
                        putExtra("extra_protocol", currentProtocol.value.name)
                        putExtra("extra_all_traffic", enabled)
                    }
                    context.startService(intent)
                    Log.i(TAG, "All-traffic toggle: sent ACTION_CONNECT with allTraffic=$enabled")
                } catch (e: Exception) {
                    Log.e(TAG, "All-traffic reconnect error: ${e.message}", e)
                    // On failure the optimistic override is dropped so the real state shows again.
                    _optimisticState.value = null
                } finally {
                    // Wait up to 10 s for the tunnel to settle
                    var waited = 0
                    while (waited < 10000) {
                        val state = vpnState.value
                        if (state is VpnState.Connected || state is VpnState.Error) break
                        delay(100)
                        waited += 100
                    }
                    _isProcessing.value = false
                    _optimisticState.value = null
                }
            }
        }
    }

    fun getAccessToken(): String? = tokenStore.getAccessToken()

    /** Re-verify the current license with the server. */
    fun refreshLicenseStatus() {
        val planType = PlanCache.read(prefs)
        _isLoggedIn.value = tokenStore.hasTokens()
        updatePlanDisplay(planType)
        // A missing device id is passed as an empty string, never null.
        trafficMonitor.configure(planType, prefs.getString("device_id", "") ?: "")
        Log.i(TAG, "License status refreshed: plan=$planType, isPremium=${_isPremium.value}, trafficMonitor reconfigured")

        // Fetch fresh license from server in background
        if (planType.isPremium) {
            viewModelScope.launch {
                try {
                    val result = licenseRepo.getLicenseByJwt()
                    // A failed result or a null payload leaves the cached plan in place.
                    // Exceptions are logged and do not change state.
                    if (result.isSuccess) {
                        result.getOrNull()?.let { info ->
                            val freshType = info.planType
                            updatePlanDisplay(freshType)
                            trafficMonitor.configure(freshType, prefs.getString("device_id", "") ?: "")
                            Log.i(TAG, "License re-verified from server: planType=$freshType, planName=${info.planName}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "License re-verify failed: ${e.message}")
                }
            }
        }
    }

    fun toggleVpn(onRequestPermission: () -> Unit) {
        // A click while either flag is set is dropped, so toggle cannot overlap a protocol switch
        // or another toggle.
        if (_isProcessing.value || _isSwitchingProtocol.value) {
            Log.e(TAG, "toggleVpn: Already processing, ignoring click")
            return
        }

        val currentState = vpnState.value
        val proto = _currentProtocol.value
        Log.e(TAG, "toggleVpn CALLED: current state=$currentState, protocol=$proto")

        // Check if Openrus server is selected — smart protocol handling
        val selectedServer = prefs.getString("selected_server", "auto") ?: "auto"
        // The protocol is rewritten before the coroutine starts. A detected country of RU forces
        // CLOAK_OPENVPN. Any other or unknown country (null becomes an empty string) only drops
        // CLOAK_OPENVPN back to AUTO and leaves other choices as they are.
        if (selectedServer == "openrus") {
            val countryCode = _detectedCountryCode.value?.uppercase() ?: ""
            if (countryCode == "RU") {
                // Native Russian user → OLGA only
                _currentProtocol.value = VpnProtocol.CLOAK_OPENVPN
                Log.i(TAG, "Openrus mode: forced protocol to CLOAK_OPENVPN (ОЛГА) — user is from Russia")
            } else {
                // Expat / unknown → don't force OLGA, fall back to AUTO.
                if (_currentProtocol.value == VpnProtocol.CLOAK_OPENVPN) {
                    _currentProtocol.value = VpnProtocol.AUTO
                }
                Log.i(TAG, "Openrus mode: expat user ($countryCode) — using auto-select on SPB server")
            }
        }

        viewModelScope.launch {
            _isProcessing.value = true
            // Read inside the coroutine after the Openrus block. Connecting also counts as
            // connected here, so a click during a connect attempt takes the disconnect branch.
            val state = vpnState.value
            val isConnected = state is VpnState.Connected || state is VpnState.Connecting
            
            try {
                if (!isConnected) {
                    // Connect: Show immediate feedback
                    Log.i(TAG, "toggleVpn: requesting VPN permission...")
                    // Set before onRequestPermission, so the UI shows Connecting even while the
                    // system consent dialog is up.
                    _optimisticState.value = VpnState.Connecting
                    
                    onRequestPermission()
                } else {
                    // Disconnect: Show immediate feedback
                    Log.i(TAG, "toggleVpn: disconnecting...")
                    _optimisticState.value = VpnState.Disconnecting
                    
                    disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "toggleVpn error: ${e.message}", e)
                // Clearing here is immediate, but the finally block still waits and clears it
                // again.
                _optimisticState.value = null
            } finally {
                // Keyed on the isConnected snapshot, not the live state, so the wait matches the
                // branch taken in try, even when that branch threw.
                if (!isConnected) {
                    // Connecting: keep the optimistic "Connecting..." state
                    // until the real vpnState settles to Connected/Error.
                    // Max wait: 15s
                    var waited = 0
                    // Polls every 100 ms for at most 150 rounds. Until it ends, _isProcessing
                    // stays true, so further clicks are ignored for up to 15 s when connect never
                    // settles.
                    while (waited < 15000) {
                        val real = vpnState.value
                        if (real is VpnState.Connected || real is VpnState.Error) break
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                } else {
                    // Disconnecting: wait for the real vpnState to confirm the tunnel
                    // is actually gone, capped at 5s.
                    var waited = 0
                    while (waited < 5000 && vpnState.value !is VpnState.Disconnected) {
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                }

                // Cleared only after the wait loop, so the optimistic state stays over the real
                // one for the whole wait, and the real state shows once both are cleared.
                _isProcessing.value = false
                _optimisticState.value = null
            }
        }
    }

    /**
     * Reconnect after a server change.
     *
     * Shows "Connecting..." right away and restarts the connection
     * in the view model scope.
     */
    fun reconnectForServerChange() {
        // Unlike toggleVpn, this does not check _isProcessing and does not set it.
        if (_isSwitchingProtocol.value) return
        // Both values are read before _optimisticState is set, because vpnState would report
        // Connecting right after that.
        val wasConnected = vpnState.value is VpnState.Connected
        // Snapshot of the active connection, taken before the reconnect changes anything.
        val activeSnapshot = vpnState.value as? VpnState.Connected
        // Show immediate "Connecting" feedback to the user.
        _optimisticState.value = VpnState.Connecting
        viewModelScope.launch {
            reconnectAfterServerChange(wasConnected, activeSnapshot)
        }
    }

    // Runs when the selected server changes
    private fun reconnectOnServerChange() {
        // Called when the selected server changes.
        reconnectForServerChange()
    }

    /**
     * Переподключение после смены сервера.
     * Runs one of three paths: a seamless switch while connected, a direct connect when VPN
     * consent is already granted, or a short pause when consent is still needed.
     */
    private suspend fun reconnectAfterServerChange(isConnected: Boolean, previousConnected: VpnState.Connected?) {
        val protocol = withContext(Dispatchers.IO) { protocolToUse() }
        if (isConnected) {
            _isProcessing.value = true  // блокируем кнопку на время переключения
            // VPN уже активен — отправляем только ACTION_CONNECT.
            try {
                // If this throws, the optimistic state is cleared early, but the finally block
                // still waits for Connected or Error before releasing the button.
                withContext(Dispatchers.IO) { seamlessSwitch(protocol) }
                Log.i("MainViewModel", "reconnectForServerChange: sent ACTION_CONNECT for seamless switch (protocol=$protocol)")
            } catch (e: Exception) {
                Log.e("MainViewModel", "reconnectForServerChange error: ${e.message}", e)
                _optimisticState.value = null
            } finally {
                // Ждём Connected для нового сервера (или Error), не дольше 90 с.
                // Сравниваем serverName + protocol + sessionStartMs:
                // только новые данные гарантируют что это не старое состояние Connected.
                var waitedMs = 0
                // The loop counts sleep time rather than wall time, so the real wait can run
                // somewhat over 90 seconds.
                while (waitedMs < 90_000) {
                    val s = vpnState.value
                    // A Connected state counts only if it differs from the previous one in
                    // server, protocol or session start, so the state left over from before
                    // the switch cannot end the wait early. If there was no previous state,
                    // any Connected ends the wait.
                    if (s is VpnState.Connected
                        && (previousConnected == null
                            || s.serverName != previousConnected.serverName
                            || s.protocol != previousConnected.protocol
                            || s.sessionStartMs != previousConnected.sessionStartMs)
                    ) break
                    if (s is VpnState.Error) break
                    delay(100)
                    waitedMs += 100
                }
                _isProcessing.value = false
                _optimisticState.value = null
            }
        } else {
            // VPN не активен — проверяем consent.
            val needConsent = withContext(Dispatchers.IO) { consentNeeded() }
            if (!needConsent) {
                _isProcessing.value = true  // блокируем кнопку пока connect выполняется
                // VPN разрешён системой — стартуем сразу на новом сервере.
                try {
                    withContext(Dispatchers.IO) { connectVpn(protocol) }
                    Log.i("MainViewModel", "reconnectForServerChange: VPN was off — sent ACTION_CONNECT (protocol=$protocol)")
                    // Ждём Connected или Error, не дольше 90 с.
                    val deadline = System.currentTimeMillis() + 90_000L
                    // This loop uses the wall clock, unlike the switch path, so the 90-second
                    // limit holds even with slow polling.
                    while (System.currentTimeMillis() < deadline) {
                        val s = vpnState.value
                        if (s is VpnState.Connected || s is VpnState.Error) break
                        delay(200)
                    }
                } catch (e: Exception) {
                    Log.e("MainViewModel", "reconnectForServerChange (auto-connect) error: ${e.message}", e)
                } finally {
                    // This always runs, so the button is unlocked even when connectVpn throws.
                    _optimisticState.value = null
                    _isProcessing.value = false
                }
            } else {
                // VPN не разрешён системой — ждём ручного подключения.
                Log.i("MainViewModel", "reconnectForServerChange: VPN consent not granted — server saved, awaiting manual connect")
                // The pause keeps the optimistic state visible briefly before it is cleared,
                // since no connection will start without consent.
                delay(800)
                _optimisticState.value = null
            }
        }
    }

    // Delegates to rotateProtocolForServerChange to pick the next protocol for a server change.
    private fun protocolToUse(): VpnProtocol = rotateProtocolForServerChange()

    // VpnService.prepare returns non-null while user consent is still needed.
    private fun consentNeeded(): Boolean = VpnService.prepare(context) != null

    /**
     * The manual-switch extra is set only for an explicit protocol, never for AUTO. This uses
     * startService, not startForegroundService, and the server cache is cleared first.
     * The same intent serves the seamless switch and the connect when the VPN was off.
     */
    private fun seamlessSwitch(protocolToUse: VpnProtocol) { serverCache.clear(); val intent = Intent(context, VpnForegroundService::class.java).apply { action = "com.talrario.android.ACTION_CONNECT"; putExtra("extra_protocol", protocolToUse.name); putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false)); if (protocolToUse != VpnProtocol.AUTO) { putExtra("EXTRA_MANUAL_PROTOCOL_SWITCH", true) } }; context.startService(intent) }

    private fun connectVpn(protocolToUse: VpnProtocol) = seamlessSwitch(protocolToUse)

    /**
     * Clears the server cache before the connect intent so the service does not start from stale
     * server data. The protocol is AUTO, and the all-traffic flag defaults to false when the
     * preference is unset.
     */
    private fun connectViaBestAvailableStart() { serverCache.clear(); val intent = Intent(context, VpnForegroundService::class.java).apply { action = "com.talrario.android.ACTION_CONNECT"; putExtra("extra_protocol", "AUTO"); putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false)) }; context.startForegroundService(intent) }

    /**
     * Resets the selection to AUTO and connects to the best available server.
     */
    fun connectViaBestAvailable() {
        // Same guard as toggleVpn, so the two flows never run at once.
        if (_isProcessing.value || _isSwitchingProtocol.value) return

        // Set the persistent server preference to auto.
        // Uses commit() so the preference is written synchronously before the connection starts.
        prefs.edit().putString("selected_server", "auto").commit()

        // Reset current protocol to auto
        _currentProtocol.value = VpnProtocol.AUTO
        _userSelectedProtocol.value = null

        _optimisticState.value = VpnState.Connecting
        Log.i(TAG, "connectViaBestAvailable: explicit country dead-ended — reset to AUTO")

        viewModelScope.launch {
            _isProcessing.value = true
            var awaitingManualConnect = false
            try {
                val needsConsent = withContext(Dispatchers.IO) {
                    // prepare returns non-null when the user has not yet granted VPN consent. The
                    // connect is then skipped rather than opening the dialog here.
                    consentNeeded()
                }
                if (needsConsent) {
                    Log.i(TAG, "connectViaBestAvailable: VPN consent not granted — awaiting manual connect")
                    // The finally block skips the watchdog for this path, so _isProcessing is
                    // cleared at once and the manual connect is not ignored.
                    awaitingManualConnect = true
                    return@launch
                }
                withContext(Dispatchers.IO) { connectViaBestAvailableStart() }
            } catch (e: Exception) {
                Log.e(TAG, "connectViaBestAvailable error: ${e.message}", e)
            } finally {
                // Watchdog: wait up to 90s for vpnState to settle on Connected
                // or on an Error that offers no auto fallback.
                var watchdogWaited = 0
                val watchdogMax = 90_000  // 90s
                // Polls every 150 ms, about 600 rounds at most. A run that leaves no state change
                // holds the buttons for the full 90 s.
                while (!awaitingManualConnect && watchdogWaited < watchdogMax) {
                    val s = vpnState.value
                    if (s is VpnState.Connected) {
                        break
                    }
                    // An Error that offers auto fallback does not end the wait, since a further
                    // automatic attempt may still follow.
                    if (s is VpnState.Error && !s.offerAutoFallback) {
                        break
                    }
                    kotlinx.coroutines.delay(150)
                    watchdogWaited += 150
                }
                _isProcessing.value = false
                _optimisticState.value = null
            }
        }
    }

    /**
     * Protocol rotation on a server change press.
     * Plans without rotation keep the current protocol.
     * Otherwise the next rotation protocol becomes both the current and the user-selected one,
     * and the legacy "openrus" server pref is reset to "auto" unless the new protocol is Cloak OpenVPN.
     */
    internal fun rotateProtocolForServerChange(): VpnProtocol {
        val plan = PlanCache.read(prefs)
        // The connected protocol takes priority over the stored selection as the rotation base.
        val oldProto = vpnState.let { st ->
            (st.value as? VpnState.Connected)?.protocol ?: currentProtocol.value
        }
        // Checked after reading the state, but plans without rotation return with no pref or flow
        // changes.
        if (!rotatesProtocolOnServerChange(plan)) {
            return currentProtocol.value
        }
        val newProto = nextRotationProtocol(oldProto)
        _currentProtocol.value = newProto
        // Marked user-selected so the rotated protocol counts as an explicit choice, not a
        // default.
        _userSelectedProtocol.value = newProto

        // Legacy "openrus" pref cleanup: if the new protocol isn't Cloak OpenVPN and pref==openrus → reset to auto
        if (newProto != VpnProtocol.CLOAK_OPENVPN &&
            prefs.getString("selected_server", "auto") == "openrus") {
            prefs.edit().putString("selected_server", "auto").apply()
            Log.i("MainViewModel", "Rotation: openrus supports only \u041e\u041b\u042c\u0413\u0410, reset server to auto for $newProto")
        }
        Log.i("MainViewModel", "Server change rotation (${plan}): $oldProto → $newProto")
        return newProto
    }

    /**
     * Manual protocol switch.
     * Updates the current protocol immediately.
     * If connected → optimistic Connecting state + onRequestPermission, the service reconnects with the new protocol.
     * If disconnected → only the selection changes for the next connect.
     *
     * The switching flag stays set until either:
     *   - the new protocol reaches Connecting/Connected/Error, or
     *   - the safety timeout (8s) passes.
     */
    fun switchProtocol(onRequestPermission: () -> Unit) {
        // Guard read outside the coroutine; the switching flag is set only once the launched body
        // starts.
        if (_isProcessing.value || _isSwitchingProtocol.value) {
            Log.w("MainViewModel", "Already processing, ignoring protocol switch")
            return
        }

        // A live Connected protocol wins over the stored selection, so the cycle advances from
        // what is actually running.
        var connectedProto = (vpnState.value as? VpnState.Connected)?.protocol
        val baseProtocol = connectedProto ?: _currentProtocol.value
        val nextProtocol = getNextProtocol(baseProtocol)

        Log.i("MainViewModel", "Switching protocol: $baseProtocol → $nextProtocol (userSelected=${_userSelectedProtocol.value}, currentProtocol=${_currentProtocol.value}, connectedProto=$connectedProto)")

        // Captured before launching so the finally block waits only when a tunnel was up at press
        // time.
        val wasConnected = vpnState.value is VpnState.Connected

        viewModelScope.launch {
            _isSwitchingProtocol.value = true
            try {
                _userSelectedProtocol.value = nextProtocol
                _currentProtocol.value = nextProtocol
                Log.i("MainViewModel", "switchProtocol: protocol updated to $nextProtocol")

                // Clean up legacy "openrus" server pref
                val pref = prefs.getString("selected_server", "auto")
                // Unlike rotation, a manual switch resets openrus whatever the new protocol is,
                // and also clears the server cache.
                if (pref == "openrus") {
                    prefs.edit().putString("selected_server", "auto").apply()
                    serverCache.clear()
                    Log.i("MainViewModel", "Cleared legacy 'openrus' server pref → auto")
                }

                if (wasConnected) {
                    // Show "processing" overlay immediately; clear only when new protocol lands.
                    _optimisticState.value = VpnState.Connecting
                    Log.i("MainViewModel", "switchProtocol: calling onRequestPermission for $nextProtocol (service will auto-disconnect)")
                    // Expected to lead to the service tearing down the old tunnel; the finally
                    // block below waits for that rather than disconnecting here.
                    onRequestPermission() // the service disconnects the old tunnel itself
                    Log.i("MainViewModel", "switchProtocol: onRequestPermission called")
                }
            } catch (e: Exception) {
                // Clears the optimistic state at once; the waits in finally still run if a tunnel
                // was connected.
                Log.e("MainViewModel", "Protocol switch error: ${e.message}", e)
                _optimisticState.value = null
            } finally {
                // Wait until service transitions out of Connected (disconnect complete).
                if (wasConnected) {
                    // Total wait shared by both loops; this phase stops at 5s or once the state
                    // leaves Connected, whichever is first.
                    val disconnectDeadline = 5_000L
                    var waited = 0L
                    while (waited < disconnectDeadline &&
                           vpnState.value is VpnState.Connected) {
                        kotlinx.coroutines.delay(50)
                        waited += 50
                    }
                    // Then wait for the new protocol to reach Connecting/Connected/Error.
                    val targetDeadline = 8_000L
                    while (waited < targetDeadline) {
                        val s = vpnState.value
                        // Any of these states counts as the switch landing; Connecting lets the
                        // service's own state take over from the optimistic overlay.
                        if (s is VpnState.Connecting || s is VpnState.Connected || s is VpnState.Error) break
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                }
                // Cleared on every path, including after an exception, so the override never
                // outlives the switch.
                _optimisticState.value = null
                // Reset last, after the waits, so a second press during a reconnect is still
                // rejected by the guard at the top.
                _isSwitchingProtocol.value = false
            }
        }
    }

    /** Next protocol in the plan's cycle; protocols outside the cycle start at its first entry. */
    fun getNextProtocol(current: VpnProtocol): VpnProtocol {
        val cycle = if (_isProfessional.value) PROTOCOL_CYCLE_PRO else PROTOCOL_CYCLE
        val idx = cycle.indexOf(current)
        // Wraps at the end of the cycle: for non-Pro users AMNEZIAWG goes to AMNEZIAWG_RU. A
        // protocol outside the cycle, such as REALITY for a non-Pro user, maps to the first entry.
        return if (idx >= 0) cycle[(idx + 1) % cycle.size] else cycle.first()
    }

    /** Waits until the VPN state is Disconnected or the timeout has passed. */
    private suspend fun waitForDisconnect(timeoutMs: Long) {
        val start = System.currentTimeMillis()
        // Stops at Disconnected; Error or Connecting keep polling until the timeout.
        while (vpnState.value !is VpnState.Disconnected) {
            // The limit can be overshot by up to one 100ms delay.
            if (System.currentTimeMillis() - start > timeoutMs) {
                Log.w("MainViewModel", "Disconnect timeout after ${timeoutMs}ms")
                break
            }
            kotlinx.coroutines.delay(100)
        }
    }

    fun disconnect() {
        val intent = Intent(context, VpnForegroundService::class.java).apply {
            action = "com.talrario.android.ACTION_DISCONNECT"
        }
        // Sends the disconnect as a service intent; the state flow reflects the result later.
        context.startService(intent)
    }

    fun activateLicense(key: String) {
        // Spaces, dashes and other separators are stripped and letters upper-cased, so "abcd
        // efgh-ijkl mnop" becomes ABCDEFGHIJKLMNOP before it is regrouped as ABCD-EFGH-IJKL-MNOP.
        val cleaned = key.replace(Regex("[^A-Za-z0-9]"), "").uppercase()
        // Keys with fewer than 16 alphanumeric characters are dropped silently, with no state
        // change, so the UI gets neither "loading" nor "error" for them.
        if (cleaned.length < 16) return

        // Group into blocks of four separated by dashes
        val formatted = cleaned.chunked(4).joinToString("-")
        // Only the last block of the key goes to the log
        val maskedKey = "****-" + formatted.takeLast(4)

        // This VPN state is read only for the log line; the auto-connect check further down reads
        // the state again after the network call has finished.
        val currentState = com.talrario.android.service.VpnForegroundService.globalVpnState.value
        Log.i(TAG, "═══ KEY ACTIVATION START ═══ key=$maskedKey, vpnState=$currentState")

        viewModelScope.launch {
            _activationState.value = "loading"
            try {
                Log.i(TAG, "Calling licenseRepo.activateLicense($maskedKey)...")
                val result = licenseRepo.activateLicense(formatted)
                val info = result.getOrNull()
                Log.i(TAG, "licenseRepo.activateLicense result: isSuccess=${result.isSuccess}, value=${info?.planName ?: result.exceptionOrNull()?.message}")

                result.onSuccess { activatedInfo ->
                    _licenseResult.value = true
                    _activationState.value = "success"

                    val newPlan = activatedInfo.planType

                    // Update display
                    updatePlanDisplay(newPlan)

                    // Reconfigure traffic monitor
                    trafficMonitor.configure(newPlan, prefs.getString("device_id", "") ?: "")

                    // Register this device with the license
                    try {
                        // Registration and polling use the formatted key, the same string sent to
                        // the repository, so both calls see the dashed form.
                        deviceSyncManager.registerDevice(formatted)
                        deviceSyncManager.startPolling(formatted)
                        Log.i(TAG, "Device registered after license activation")
                    } catch (e: Exception) {
                        // A registration failure is logged and swallowed, so the activation still
                        // counts as a success and auto-connect still runs.
                        Log.w(TAG, "Device registration failed (non-fatal): ${e.message}")
                    }

                    // Auto-connect immediately after activation
                    if (com.talrario.android.service.VpnForegroundService.globalVpnState.value !is VpnState.Connected) {
                        Log.i(TAG, "Auto-connecting VPN after license activation")
                        val intent = Intent(context, VpnForegroundService::class.java).apply {
                            action = "com.talrario.android.ACTION_CONNECT"
                            putExtra("extra_protocol", "AUTO")
                            putExtra("extra_all_traffic", false)
                        }
                        // The service is started only when the tunnel is not already connected, so
                        // an activation during a live session does not trigger a second connect.
                        context.startForegroundService(intent)
                    }
                }.onFailure { error ->
                    Log.e(TAG, "License activation failed: ${error.message ?: "unknown error"} (key=$maskedKey)")
                    _licenseResult.value = false
                    _activationState.value = "error"
                }

                // The success or error state stays visible for 1.5 seconds, then falls back to
                // "idle" so another activation can show its own progress.
                kotlinx.coroutines.delay(1500)
                _activationState.value = "idle"

            } catch (e: Exception) {
                Log.e(TAG, "License activation error: ${e.message}", e)
                _licenseResult.value = false
                _activationState.value = "error"
                kotlinx.coroutines.delay(1200)
                _activationState.value = "idle"
            }
        }
    }

    fun deactivateLicense() {
        viewModelScope.launch {
            Log.i(TAG, "Deactivating license — disconnecting VPN, resetting server to auto")

            // 1. Disconnect VPN if connected (or currently connecting)
            if (vpnState.value is VpnState.Connected || vpnState.value is VpnState.Connecting) {
                // The disconnect has to finish before the premium flags and server choice are
                // reset, so the tunnel is never left running on a plan that has been cleared.
                disconnect()
                // Wait up to 5s for the tunnel to disconnect before resetting
                waitForDisconnect(5_000)
            }

            // 2. Reset server selection to auto and set protocol to AUTO
            prefs.edit()
                .putString("selected_server", "auto")
                .putBoolean("is_premium", false)
                .putString("cached_plan_type", PlanType.FREE.storageKey)
                .putString("cached_plan_name", "")
                .apply()
            // The protocol goes back to AUTO to match the "auto" server written just above.
            _currentProtocol.value = VpnProtocol.AUTO

            // 3. Clear license cache and logout
            runCatching { licenseRepo.clearCache() }
            _licenseResult.value = null
            tokenStore.clear()
            _isLoggedIn.value = false

            // Cancel background license check
            try {
                // Cancelling the unique "license_check" work keeps a later background check from
                // running against the cleared license.
                val workManager = androidx.work.WorkManager.getInstance(context)
                workManager.cancelUniqueWork("license_check")
                Log.i(TAG, "LicenseCheckWorker cancelled")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to cancel LicenseCheckWorker: ${e.message}")
            }

            // 4. Reset UI state to free tier immediately
            _isPremium.value = false
            _isProfessional.value = false
            _planDisplayName.value = ""
            // The flags are cleared by hand first, then updatePlanDisplay recomputes them for
            // FREE, so the UI sees free-tier values straight away.
            updatePlanDisplay(PlanType.FREE)
            trafficMonitor.configure(PlanType.FREE, prefs.getString("device_id", "") ?: "")
            // Today's usage is reloaded once the monitor has been reconfigured, so the counters
            // are read under the free-tier settings.
            trafficMonitor.loadTodayUsage()

            Log.i(TAG, "License deactivated — UI reset to free tier")
        }
    }

    /** Download the given update version and install it. */
    fun downloadUpdate(downloadUrl: String, version: String, sha256: String? = null) {
        updateManager.downloadAndInstall(downloadUrl, version, sha256)
    }

    /** Install the downloaded update. */
    fun installUpdate() {
        updateManager.installUpdate()
    }

    /** Cancel the update download. */
    fun dismissUpdate() {
        updateManager.cancelDownload()
    }

    /** Open the update in the browser as a fallback. */
    fun openUpdateInBrowser() {
        updateManager.openBrowserFallback()
    }

    /** Dismiss the unreachable notice. */
    fun dismissUnreachable() {
        updateManager.dismissUnreachable()
    }

    /** Скрыть модалку улучшения подписки */
    fun dismissUpgradeModal() { _showUpgradeModal.value = false }

    private fun observeConnectedProtocol() {
        // Слушаем состояние Xray (VLESS Reality / Trojan)
        viewModelScope.launch {
            // A Disconnected state is only taken over while VLESS Reality or Trojan is the current
            // protocol. Disconnected events from other protocols are ignored. A Connected state
            // records its protocol, so a later Disconnected from that protocol passes the check.
            xrayEngine.state.collect { value ->
                if (value !is VpnState.Disconnected || _currentProtocol.value == VpnProtocol.VLESS_REALITY || _currentProtocol.value == VpnProtocol.TROJAN) { _vpnState.value = value; if (value is VpnState.Connected) { _currentProtocol.value = value.protocol } }
            }
        }

        // Слушаем состояние CloakEngine
        viewModelScope.launch {
            // A Disconnected state is only taken over while Cloak/OpenVPN is the current protocol.
            // Disconnected events from other protocols are dropped. A Connected state stores its
            // protocol as current, which lets its own later Disconnected through.
            cloakEngine.state.collect { value ->
                if (value !is VpnState.Disconnected || _currentProtocol.value == VpnProtocol.CLOAK_OPENVPN) { _vpnState.value = value; if (value is VpnState.Connected) { _currentProtocol.value = value.protocol } }
            }
        }

        // Слушаем глобальное состояние VPN
        viewModelScope.launch {
            // Every state is taken over here. The IP is refreshed only on Connected or
            // Disconnected, not on intermediate states.
            VpnForegroundService.globalVpnState.collect { value ->
                _vpnState.value = value; if (value is VpnState.Connected) { _currentProtocol.value = value.protocol; refreshMyIp() } else if (value is VpnState.Disconnected) { refreshMyIp() }
            }
        }
    }

    fun reverifyLoginOnResume() {
        viewModelScope.launch {
            try {
                // Всегда загружаем статистику независимо от состояния авторизации
                trafficMonitor.loadTodayUsage()

                // A null or empty token counts as logged out. The cached licence plan is still
                // applied so the display does not fall back to FREE while offline or signed out.
                if (tokenStore.getAccessToken().isNullOrEmpty()) {
                    _isLoggedIn.value = false
                    // Даже без авторизации показываем тариф из кеша (не сбрасываем на FREE)
                    val cached = licenseRepo.getCachedLicense()
                    val planType = cached?.planType ?: PlanType.FREE
                    updatePlanDisplay(planType)
                    // An absent device_id is passed as an empty string, never null.
                    trafficMonitor.configure(planType, prefs.getString("device_id", "") ?: "")
                    Log.i(TAG, "reverifyLoginOnResume: no JWT, using cached licence plan=$planType")
                    return@launch
                }
                val result = licenseRepo.getLicenseByJwt()
                // On API failure the login flag and plan are left as they were, so the last known
                // plan stays on screen.
                if (result.isSuccess) {
                    val license = result.getOrNull()
                    // A successful result with a null licence is treated as FREE, but the user
                    // still counts as logged in.
                    val planType = license?.planType ?: PlanType.FREE
                    _isLoggedIn.value = true
                    updatePlanDisplay(planType)
                    // Обновляем TrafficMonitor с актуальным тарифом
                    val deviceId = prefs.getString("device_id", "") ?: ""
                    trafficMonitor.configure(planType, deviceId)
                    Log.i(TAG, "reverifyLoginOnResume: planType=$planType, isPremium=${_isPremium.value}")
                } else {
                    Log.w(TAG, "reverifyLoginOnResume: API failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "reverifyLoginOnResume error: ${e.message}")
            }
        }
    }
    override fun onCleared() {
        super.onCleared()
        // Unregistering throws if the callback was never registered; the exception is swallowed so
        // clearing the ViewModel cannot crash.
        try { connectivityManager.unregisterNetworkCallback(networkChangeCallback) } catch (_: Exception) {}
    }
    
    /**
     * Обновляет сетевую среду (страна, город, провайдер) после необязательной паузы.
     * Makes at most three fetch attempts. The first usable response is applied and ends the call; if
     * none is usable, the fallback environment is applied.
     */
    private fun refreshNetworkEnv(settleDelayMs: Long = 0L) {
        viewModelScope.launch {
            if (settleDelayMs > 0L) delay(settleDelayMs)
            val attempts = 3
            repeat(attempts) { attempt ->
                try {
                    val json = withContext(Dispatchers.IO) { fetchNetworkEnvJson() }
                    val data = JSONObject(json)
                    // A response counts as usable on status "success" or on having any countryCode, so a
                    // non-success response that still carries a country is applied.
                    if (data.optString("status") == "success" || data.has("countryCode")) {
                        parseAndApplyNetworkEnv(data)
                        return@launch
                    }
                } catch (e: Exception) {
                    Log.w("MainViewModel", "Network env detection attempt ${attempt + 1}/$attempts failed: ${e.message}")
                    // Back off only after a failed request, not after an unusable response
                    if (attempt < attempts - 1) delay(600L * (attempt + 1))
                }
            }
            applyFallbackNetworkEnv()
        }
    }

    /**
     * Фоновый запрос сетевой среды.
     * Идёт через РЕАЛЬНУЮ сеть (не через VPN-туннель).
     * Если VPN уже активен — идёт через физическую сеть (Wi-Fi / Mobile).
     */
    private fun fetchNetworkEnvJson(): String {
        // Находим физическую сеть (не VPN-туннель) для запроса
        val physicalNetwork = connectivityManager.allNetworks.filter { n ->
            val caps = connectivityManager.getNetworkCapabilities(n)
            // Among non-VPN networks with internet capability, the first one in system order is
            // used.
            caps != null &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.firstOrNull()

        val url = java.net.URL(BackendOverride.url("http://ip-api.com/json/?fields=status,country,countryCode,regionName,city,isp,org"))

        // Binding to the physical network sends the lookup outside the tunnel even while the VPN
        // is up. With no such network, the default route is used, which may be the tunnel.
        val conn = if (physicalNetwork != null) {
            physicalNetwork.openConnection(url)
        } else {
            // Fallback: сеть по умолчанию
            url.openConnection()
        }
        // Both the connect and read timeouts are 8 seconds, so a stalled lookup ends within about
        // 16 seconds at worst; it runs on Dispatchers.IO.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        return conn.getInputStream().bufferedReader().readText()
    }

    /**
     * Парсит JSON ответ ip-api и обновляет StateFlow'ы.
     * Показываем: страна + город, ISP, протокол.
     */
    private fun parseAndApplyNetworkEnv(json: org.json.JSONObject) {
        val countryCode = json.optString("countryCode", "")
        // Русские названия для основных стран (fallback на английское из API)
        val countryNamesRu = mapOf(
            "RU" to "Россия", "CN" to "Китай", "IR" to "Иран", "TR" to "Турция",
            "SA" to "Саудовская Аравия", "QA" to "Катар",
            "US" to "США", "DE" to "Германия", "FR" to "Франция",
            "GB" to "Великобритания", "NL" to "Нидерланды", "JP" to "Япония",
            "SG" to "Сингапур", "FI" to "Финляндия", "CZ" to "Чехия",
            "HK" to "Гонконг", "KZ" to "Казахстан", "BY" to "Беларусь"
        )
        // Mapped codes get Russian names; other codes use the API's country name, or the bare code
        // if that field is missing.
        val country = countryNamesRu[countryCode] ?: json.optString("country", countryCode)
        val city = json.optString("city", "")
        // isp falls back to org when the isp field is absent.
        val isp = json.optString("isp", json.optString("org", ""))
        // Для этих стран добавляем пометку DPI/TCP
        val restrictedCountries = setOf("RU", "CN", "IR", "TR", "SA", "QA")
        // For these country codes the provider line gets a "DPI/TCP" tag.
        val dpiRisk = if (countryCode in restrictedCountries) "DPI/TCP" else ""
        // Empty parts are dropped before joining, e.g. "Германия", "", "Hetzner", "" gives
        // "Германия, Hetzner".
        _networkEnvInfo.value = listOf(country, city, isp, dpiRisk).filter { it.isNotEmpty() }.joinToString(", ")
        // Разбиваем на местоположение и провайдера:
        _networkLocationInfo.value = listOf(country, city).filter { it.isNotEmpty() }.let { if (it.isNotEmpty()) it.joinToString(", ") else null }
        _networkIspInfo.value = listOf(isp, dpiRisk).filter { it.isNotEmpty() }.let { if (it.isNotEmpty()) it.joinToString(", ") else null }
        _detectedCountryCode.value = countryCode
        Log.i(TAG, "Network env refreshed: ${_networkEnvInfo.value}, country=$countryCode")
    }

    /**
     * Fills the network environment values (location, ISP, country code) from
     * SIM / cellular / locale data.
     */
    private fun applyFallbackNetworkEnv() {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simIso = tm?.simCountryIso?.uppercase().orEmpty()
        val operatorName = tm?.networkOperatorName.orEmpty()
        val localeCc = java.util.Locale.getDefault().country.uppercase()
        val netIso = tm?.networkCountryIso?.uppercase()
        val cc = RegionSignals.countryCode(
            geoIpCountry = null,
            networkCountry = netIso,
            simCountry = simIso,
            localeCountry = localeCc
        )
        // With neither a country code nor an operator name, the earlier network values are left
        // unchanged.
        if (cc.isBlank() && operatorName.isBlank()) return
        val restrictedCountries = setOf("RU", "CN", "IR", "TR", "SA", "QA")
        // Codes not in the map are shown as the raw code, e.g. "JP" stays "JP".
        val countryName = mapOf(
            "RU" to "Россия", "CN" to "Китай", "IR" to "Иран", "TR" to "Турция",
            "SA" to "Саудовская Аравия", "QA" to "Катар", "US" to "США",
            "DE" to "Германия", "FR" to "Франция", "GB" to "Великобритания"
        )[cc] ?: cc
        // The "DPI/TCP" label is added only for codes in the set above.
        val dpiRisk = if (cc in restrictedCountries) "DPI/TCP" else ""
        // Empty pieces are skipped, e.g. "Россия, <operator>, DPI/TCP", or just "DE" when the code
        // is DE and the operator is unknown.
        val parts = listOfNotNull(
            countryName.ifEmpty { null },
            operatorName.ifEmpty { null },
            dpiRisk.ifEmpty { null }
        )
        if (parts.isEmpty()) return
        _networkEnvInfo.value = parts.joinToString(", ")
        _networkLocationInfo.value = countryName.ifEmpty { null }
        _networkIspInfo.value = listOfNotNull(
            operatorName.ifEmpty { null },
            dpiRisk.ifEmpty { null }
        ).takeIf { it.isNotEmpty() }?.joinToString(", ")
        // The SIM/locale code overwrites any earlier detected country code.
        _detectedCountryCode.value = cc
        android.util.Log.i("MainViewModel", "Network env fallback (SIM/locale): ${_networkEnvInfo.value}")
    }

    /**
     * Refreshes the "my IP" state.
     *
     *   - VPN connected with a local SOCKS5 port: the lookup goes through that proxy
     *     (isVpnRoute=true).
     *   - VPN disconnected: the lookup goes direct.
     *   - VPN connected without a SOCKS5 port (TUN-only protocol): the published exit IP
     *     (VpnForegroundService.globalExitIp) is shown instead of measuring; if none is
     *     published, the previous value is kept.
     *
     * The previous known IP stays on screen (marked via loading) while a refresh runs.
     */
    fun refreshMyIp() {
        // The flag is set before the coroutine starts, so a second call made before the first one
        // finishes is dropped, not queued. The finally block always clears it, even on failure.
        if (myIpRefreshing) return
        myIpRefreshing = true
        viewModelScope.launch {
            val prev = _myIpState.value
            // Keep showing the last-known IP, just mark it as refreshing.
            if (prev.ip.isNotEmpty()) {
                // With no previous IP there is nothing to keep, so the state stays empty until a
                // result arrives.
                _myIpState.value = prev.copy(loading = true)
            }
            try {
                val isConnected = vpnState.value is VpnState.Connected
                // While connected, every refresh waits 2000 ms before measuring. The flag stays
                // set during this wait, so calls made in that window are ignored.
                if (isConnected) kotlinx.coroutines.delay(2000)

                // Only a SOCKS5 proxy gives a userspace route through the VPN to measure.
                val socksPort = com.talrario.android.service.VpnForegroundService.globalSocks5Port
                val useSoftMeasurement = isConnected && socksPort > 0
                val proxy = if (useSoftMeasurement) {
                    Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
                } else null

                // Measure live when disconnected (direct, proxy is null) or when connected with a
                // SOCKS5 port. Connected with port 0 falls through to the published exit IP.
                if (!isConnected || proxy != null) {
                    // A known egress (direct, or through an active SOCKS5 proxy): measure it live.
                    if (proxy != null) {
                        android.util.Log.i("MainViewModel", "My IP: querying through VPN SOCKS5 127.0.0.1:$socksPort")
                    }
                    // The blocking IP call stays off the main thread
                    val result = withContext(Dispatchers.IO) { queryIpJson(proxy) }

                    val json = JSONObject(result)
                    // Accepts either response shape: "query"/"countryCode" or "ip"/"country_code".
                    // A missing key yields "".
                    val ip = json.optString("query", json.optString("ip", ""))
                    val country = json.optString("country", "")
                    val cc = json.optString("countryCode", json.optString("country_code", ""))
                    // In this branch, true only for the SOCKS5 route, because a disconnected
                    // lookup goes direct.
                    val isVpnRoute = isConnected
                    if (ip.isNotBlank()) {
                        _myIpState.value = MyIpState(ip = ip, country = country, countryCode = cc, isVpn = isVpnRoute)
                        android.util.Log.i("MainViewModel", "My IP: $ip, $country (VPN=$isVpnRoute)")
                    } else {
                        // An empty IP in the response keeps the last known state and only clears
                        // the refreshing mark.
                        _myIpState.value = prev.copy(loading = false)
                    }
                } else {
                    // Connected with no SOCKS5 port: a userspace request would not be measured
                    // through the tunnel, so show the published exit IP instead.
                    val exitIp = com.talrario.android.service.VpnForegroundService.globalExitIp.orEmpty()
                    val connected = vpnState.value as? VpnState.Connected
                    if (exitIp.isBlank()) {
                        android.util.Log.w("MainViewModel", "My IP: TUN-only protocol and no published exit IP — keeping the previous value rather than querying direct")
                        _myIpState.value = prev.copy(loading = false)
                    } else {
                        _myIpState.value = MyIpState(
                            ip = exitIp,
                            country = connected?.serverName ?: "",
                            countryCode = "",
                            isVpn = true
                        )
                        android.util.Log.i("MainViewModel", "My IP: TUN-only protocol — showing the session exit $exitIp (${connected?.serverName}), not measured")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("MainViewModel", "My IP refresh failed: ${e.message}")
                // Any failure, including unparseable JSON, keeps the previous IP instead of
                // blanking the screen.
                _myIpState.value = prev.copy(loading = false)
            } finally {
                myIpRefreshing = false
            }
        }
    }

    /**
     * Плоский GET геолокации/IP через ip-api.com или ipapi.co.
     */
    private fun queryIpJson(proxy: Proxy?): String =
            try {
                val url = URL(BackendOverride.url("http://ip-api.com/json/?fields=query,country,countryCode,city"))
                val conn = (if (proxy != null) url.openConnection(proxy) else url.openConnection()).apply {
                    connectTimeout = 6_000
                    readTimeout    = 6_000
                }
                // Any failure here, including a timeout or an HTTP error, falls through to the
                // second service.
                conn.getInputStream().bufferedReader(Charsets.UTF_8).readText()
            } catch (e: Exception) {
                Log.w("MainViewModel", "ip-api.com failed (${e.message}), trying ipapi.co...")
                // The fallback is fetched over HTTPS with the same proxy and six-second timeouts.
                // Its own failure is not caught and reaches the caller.
                val url2 = URL(BackendOverride.url("https://ipapi.co/json/"))
                val conn2 = (if (proxy != null) url2.openConnection(proxy) else url2.openConnection()).apply {
                    connectTimeout = 6_000
                    readTimeout    = 6_000
                    // An explicit browser User-Agent is sent to the second service only.
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                }
                conn2.getInputStream().bufferedReader(Charsets.UTF_8).readText()
            }

    // Refreshes My IP now and then every 3 minutes
    private fun startMyIpPeriodicRefresh() {
        // Cancels any earlier loop so only one periodic timer runs per ViewModel.
        myIpTimer?.cancel()
        myIpTimer = viewModelScope.launch {
            // refreshMyIp launches its own coroutine and returns at once. The 180000 ms delay
            // therefore runs between starts, not after each lookup completes. A tick that lands
            // during a running refresh is dropped by the flag.
            refreshMyIp()          // first fetch immediately
            while (true) {
                kotlinx.coroutines.delay(3 * 60_000L)
                refreshMyIp()
            }
        }
    }
    fun openPlans() {
    }

    /**
     * Состояние «моего IP».
     * [measured] — уже были измерения.
     * [loading] — идёт загрузка.
     * [ip], [country], [countryCode] — значения или пусто.
     */
    data class MyIpState(
        val ip: String = "",
        val country: String = "",
        val countryCode: String = "",
        val isVpn: Boolean = false,
        val loading: Boolean = false,
        val measured: Boolean = true
    )

    companion object {
        private const val TAG = "MainViewModel"

        // Plans whose protocol rotates when the server is changed
        fun rotatesProtocolOnServerChange(plan: PlanType): Boolean {
            // Plans not listed here keep their protocol when the server changes.
            return plan == PlanType.FREE || plan == PlanType.BASIC || plan == PlanType.STANDARD ||
                plan == PlanType.OPTIMAL
        }

        // Next protocol in SERVER_CHANGE_ROTATION (wrapping around); the first one if current is not in it
        fun nextRotationProtocol(current: VpnProtocol): VpnProtocol {
            // Example with a rotation of three: index 2 wraps to (2+1)%3 = 0. A protocol not in
            // the list restarts at the first entry.
            val index = SERVER_CHANGE_ROTATION.indexOf(current)
            if (index < 0) return SERVER_CHANGE_ROTATION[0]
            return SERVER_CHANGE_ROTATION[(index + 1) % SERVER_CHANGE_ROTATION.size]
        }
    }
}
