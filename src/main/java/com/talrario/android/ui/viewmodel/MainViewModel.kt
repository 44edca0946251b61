package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.lifecycle.ViewModel
import com.talrario.android.data.api.TokenRefresher
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.LicenseRepository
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "MainViewModel"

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

class MainViewModel(private val context: Context) : ViewModel() {

    // Guards against starting a second my-IP refresh while one is still running.
    private var myIpRefreshing = false
    // null means no periodic my-IP job is scheduled.
    private var myIpTimer: Job? = null

    // Property initializers run top to bottom, so the engines and helpers must stay above the
    // flows that read them: xrayEngine before _currentProtocol, networkErrorHandler before
    // isOffline.
    private val xrayEngine = XrayEngine(context)
    private val cloakEngine = CloakEngine(context)
    // TrafficMonitor is an object, not a per-ViewModel instance, so its state outlives this
    // ViewModel and is shared with every other holder.
    private val trafficMonitor = TrafficMonitor
    private val updateManager = AppUpdateManager(context)
    private val licenseRepo = LicenseRepository(context)
    private val networkErrorHandler = NetworkErrorHandler(context)
    private val tokenStore = TokenStore(context)
    // tokenRefresher and deviceSyncManager get the same licenseRepo and tokenStore instances as
    // this class, so token changes made by either one are seen by all. They must be declared after
    // those two fields.
    private val tokenRefresher = TokenRefresher(licenseRepo, tokenStore)
    private val deviceSyncManager = DeviceSyncManager(licenseRepo, tokenStore, context)
    private val serverCache = ServerCache(context)

    // Every session starts Disconnected, whatever the service is doing at that moment.
    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    // Exposed directly from the singleton, so traffic values keep updating even when this
    // ViewModel is recreated.
    val trafficState: StateFlow<TrafficState> = TrafficMonitor.trafficState
    val updateState: StateFlow<AppUpdateManager.UpdateState> = updateManager.state

    /** Блокировка кнопки подключения, пока идёт async-операция (connect/disconnect/protocol-switch). */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /** Оптимистичный state: локально предсказываемое будущее состояние, пока server не ответил.
     *  null = ничего не ожидаем. */
    private val _optimisticState = MutableStateFlow<VpnState?>(null)
    val optimisticState: StateFlow<VpnState?> = _optimisticState.asStateFlow()

    /** true после успешной активации лицензии. */
    private val _licenseResult = MutableStateFlow(false)
    val licenseResult: StateFlow<Boolean> = _licenseResult.asStateFlow()

    /**
     * Состояние карточки активации (ActivationCard).
     *
     * Значения: "active", "unlicensed_prompt", "hwid_reset", "trial", "expired".
     */
    private val _activationState = MutableStateFlow("unlicensed_prompt")
    val activationState: StateFlow<String> = _activationState.asStateFlow()

    /** true пока идёт переход Trial ↔ Free/Licensed. */
    val isUpgrading: StateFlow<Boolean> = MutableStateFlow(false)

    /** Текущий протокол подключения (отдельный StateFlow, не зависит от VpnState). */
    private val _currentProtocol = MutableStateFlow(xrayEngine.activeProtocol)
    val currentProtocol: StateFlow<VpnProtocol> = _currentProtocol.asStateFlow()

    /** Флаг "идёт смена протокола". */
    private val _isSwitchingProtocol = MutableStateFlow(false)
    val isSwitchingProtocol: StateFlow<Boolean> = _isSwitchingProtocol.asStateFlow()

    // Premium-статус.
    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    /** План PROFESSIONAL. */
    private val _isProfessional = MutableStateFlow(false)
    val isProfessional: StateFlow<Boolean> = _isProfessional.asStateFlow()

    /** Двойной VPN — тумблер в Настройках. */
    private val _doubleVpnEnabled = MutableStateFlow(false)
    val doubleVpnEnabled: StateFlow<Boolean> = _doubleVpnEnabled.asStateFlow()

    /** true, когда watchdog туннеля подтвердил, что VPN-проход не работает. */
    private val _tunnelDegraded = MutableStateFlow(false)
    val tunnelDegraded: StateFlow<Boolean> = _tunnelDegraded.asStateFlow()

    private val _canUseDoubleVpn = MutableStateFlow(false)
    val canUseDoubleVpn: StateFlow<Boolean> = _canUseDoubleVpn.asStateFlow()

    private val _canUseHotspot = MutableStateFlow(false)
    val canUseHotspot: StateFlow<Boolean> = _canUseHotspot.asStateFlow()
    // Shown until the license state is loaded.
    private val _planDisplayName = MutableStateFlow("нет лицензии")
    val planDisplayName: StateFlow<String> = _planDisplayName.asStateFlow()

    /** Trigger для UpgradeModal. */
    private val _showUpgradeModal = MutableStateFlow(false)
    val showUpgradeModal: StateFlow<Boolean> = _showUpgradeModal.asStateFlow()

    /** true, если нет подключения к интернету. */
    val isOffline: StateFlow<Boolean> = MutableStateFlow(!networkErrorHandler.hasInternet())

    // Speeds start at 0.0 so the UI shows zero rather than nothing before the first sample.
    private val _downloadSpeed = MutableStateFlow(0.0)
    val downloadSpeed: StateFlow<Double> = _downloadSpeed.asStateFlow()

    private val _uploadSpeed = MutableStateFlow(0.0)
    val uploadSpeed: StateFlow<Double> = _uploadSpeed.asStateFlow()

    // The name packageName + "_preferences" is the file that PreferenceManager uses by default, so
    // these prefs share storage with default shared preferences.
    private val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    private val _allTrafficEnabled = MutableStateFlow(false)
    val allTrafficEnabled: StateFlow<Boolean> = _allTrafficEnabled.asStateFlow()

    /** Зеркало `prefs.getProtocol(...)`. */
    private val _userSelectedProtocol = MutableStateFlow(
        try {
            com.talrario.android.data.local.AppPreferences
                .getInstance(context)
                .getProtocol(context)
        } catch (_: Exception) { com.talrario.android.domain.model.VpnProtocol.AUTO }
    )
    val userSelectedProtocol: StateFlow<com.talrario.android.domain.model.VpnProtocol> =
        _userSelectedProtocol.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _networkLocationInfo = MutableStateFlow("")
    val networkLocationInfo: StateFlow<String> = _networkLocationInfo.asStateFlow()

    private val _networkIspInfo = MutableStateFlow("")
    val networkIspInfo: StateFlow<String> = _networkIspInfo.asStateFlow()

    private val _networkEnvInfo = MutableStateFlow("")
    val networkEnvInfo: StateFlow<String> = _networkEnvInfo.asStateFlow()

    private val _detectedCountryCode = MutableStateFlow("")
    val detectedCountryCode: StateFlow<String> = _detectedCountryCode.asStateFlow()

    private val _myIpState = MutableStateFlow(MyIpState())
    val myIpState: StateFlow<MyIpState> = _myIpState.asStateFlow()

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkChangeCallback = object : ConnectivityManager.NetworkCallback() {
    }

    // Must be kept as a field. SharedPreferences holds change listeners only weakly, so a listener
    // created inline could be collected while still registered.
    private val serverChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> }
}
