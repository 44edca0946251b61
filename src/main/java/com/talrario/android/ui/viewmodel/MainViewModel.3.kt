package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.ServerCache
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.util.AppUpdateManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the main screen
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    connectUseCase: ConnectUseCase,
    disconnectUseCase: DisconnectUseCase,
    getCurrentStateUseCase: GetCurrentStateUseCase,
    private val serverCache: ServerCache,
    licenseManager: LicenseManager,
    protocolDao: ProtocolDao,
    timeSyncManager: TimeSyncManager,
    appUpdateManager: AppUpdateManager
) : ViewModel() {

    // App Update State (for force update)
    val updateState: StateFlow<AppUpdateManager.UpdateState>

    // Result of the license check
    val licenseResult: StateFlow<Boolean>

    // Is upgrading license (buying plan)
    val isUpgrading: StateFlow<Boolean>

    // Current VPN protocol
    val currentProtocol: StateFlow<VpnProtocol>

    // Whether we're in the middle of a protocol switch
    private val _isSwitchingProtocol = MutableStateFlow(false)
    val isSwitchingProtocol: StateFlow<Boolean> = _isSwitchingProtocol.asStateFlow()

    // Premium status
    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    // Professional plan status
    private val _isProfessional = MutableStateFlow(false)
    val isProfessional: StateFlow<Boolean> = _isProfessional.asStateFlow()

    // Double VPN mode; persisted via SharedPreferences.
    private val _doubleVpnEnabled = MutableStateFlow(false)
    val doubleVpnEnabled: StateFlow<Boolean> = _doubleVpnEnabled.asStateFlow()
    private val _canUseDoubleVpn = MutableStateFlow(false)
    val canUseDoubleVpn: StateFlow<Boolean> = _canUseDoubleVpn.asStateFlow()

    // Human-readable name of the user's current plan.
    // Empty string means no active plan (free tier). Shown on the main screen.
    private val _planDisplayName = MutableStateFlow("")
    val planDisplayName: StateFlow<String> = _planDisplayName.asStateFlow()

    // Whether the current plan is entitled to the hotspot feature.
    private val _canUseHotspot = MutableStateFlow(false)
    val canUseHotspot: StateFlow<Boolean> = _canUseHotspot.asStateFlow()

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

    // Whether the upgrade modal should be shown
    val showUpgradeModal: StateFlow<Boolean> = GlobalErrorManager.upgradeRequired

    // Device offline state
    val isOffline: StateFlow<Boolean> = timeSyncManager.isOffline

    // Throughput reported by the VPN service
    val downloadSpeed: StateFlow<Double> = com.talrario.android.service.VpnStateHolder.currentDownloadSpeed
    val uploadSpeed: StateFlow<Double> = com.talrario.android.service.VpnStateHolder.currentUploadSpeed

    // Preferences for cached plan data and settings
    private val prefs: SharedPreferences = context.getSharedPreferences(
        AppConfig.PREFS_NAME,
        Context.MODE_PRIVATE
    )

    // All-traffic routing setting
    private val _allTrafficEnabled = MutableStateFlow(prefs.getBoolean(VpnIntentExtras.KEY_ALL_TRAFFIC, false))
    val allTrafficEnabled: StateFlow<Boolean> = _allTrafficEnabled.asStateFlow()

    // User selected protocol from UI
    val userSelectedProtocol: StateFlow<VpnProtocol>

    // Whether the user is logged in
    val isLoggedIn: StateFlow<Boolean>

    // Whether the tunnel is degraded
    val tunnelDegraded: StateFlow<Boolean>

    // Information about the current network
    val networkLocationInfo: StateFlow<String>
    val networkIspInfo: StateFlow<String>
    val networkEnvInfo: StateFlow<String>
    val detectedCountryCode: StateFlow<String>

    // State of the public IP lookup
    val myIpState: StateFlow<MyIpState>

    // Current VPN state
    val vpnState: StateFlow<VpnState> = getCurrentStateUseCase()
        .stateIn(viewModelScope, SharingStarted.Eagerly, VpnState.Disconnected())

    // Optimistic UI state (shows connecting immediately)
    private val _optimisticState = MutableStateFlow<VpnState?>(null)

    // Whether a connect/disconnect is in progress
    private val _isProcessing = MutableStateFlow(false)

    /**
     * True while a connect, disconnect or Double VPN reconnect runs. The UI can use it to block
     * further taps.
     */
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    // Optimistic state for instant UI feedback
    val optimisticState: StateFlow<VpnState?> = _optimisticState.asStateFlow()

    // License activation state from a deep link
    val activationState: StateFlow<String?> = com.talrario.android.util.LicenseActivationState.lastToken
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Traffic figures shown while connected
    val trafficState: StateFlow<TrafficState> = getCurrentStateUseCase.getConnectionState()
        .combine(vpnState) { state, _ ->
            when (state) {
                is VpnState.Connected -> {
                    // Speeds are read once per emission and are not collected themselves. The
                    // figures refresh only when the connection state or vpnState emits.
                    TrafficState(
                        downloadSpeedMbps = downloadSpeed.value,
                        uploadSpeedMbps = uploadSpeed.value,
                        ipAddress = state.ipAddress ?: "--.--.--.--",
                        country = state.serverName ?: "Неизвестно"
                    )
                }
                else -> TrafficState()
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, TrafficState())
}
