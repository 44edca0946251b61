package com.talrario.android.ui.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.CloakEngine
import com.talrario.android.service.TrafficMonitor
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.service.XrayEngine
import kotlin.io.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
class MainViewModel(application: Application) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private val xrayEngine = XrayEngine.getInstance(application)
    private val cloakEngine = CloakEngine.getInstance(application)
    private val trafficMonitor = TrafficMonitor.getInstance(application)
    private val licenseRepo = LicenseRepository(application)
    private val tokenStore = TokenStore(application)

    private val _isPremium = MutableStateFlow(false)
    private val _showUpgradeModal = MutableStateFlow(false)
    private val prefs = application.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE)
    private val _isLoggedIn = MutableStateFlow(false)

    // ═══ Сетевая среда (страна + город + провайдер) ═══
    private val _networkLocationInfo = MutableStateFlow<String?>(null) // "Германия, Frankfurt"
    private val _networkIspInfo = MutableStateFlow<String?>(null) // "Hetzner Online GmbH"
    private val _networkEnvInfo = MutableStateFlow("")
    private val _detectedCountryCode = MutableStateFlow("")
    private val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /** NetworkCallback для отслеживания смены сети (Wi-Fi ↔ Mobile) */
    private val networkChangeCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val caps = connectivityManager.getNetworkCapabilities(network)
            // Skip networks that are VPN tunnels: the point is to react to the physical network
            // changing, and refreshing here would look up the tunnel's exit address instead of the
            // real one.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
            // Обновляем сетевую среду
            refreshNetworkEnv()
            // Сброс статистики при смене сети (Wi-Fi → Mobile и наоборот)
            trafficMonitor.resetCounters()
        }
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // This reads the capabilities again from the manager instead of using the parameter; a
            // VPN transport still returns early, so the tunnel's own capability updates do not
            // trigger a lookup.
            val caps = connectivityManager.getNetworkCapabilities(network)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
            refreshNetworkEnv()
        }
    }
    /** Скрыть модалку улучшения подписки */
    fun dismissUpgradeModal() { _showUpgradeModal.value = false }

    private fun observeConnectedProtocol() {
        // Слушаем состояние Xray (для VLESS/TUIC — должен обновляться в первую очередь)
        viewModelScope.launch {
            // Any Xray state except a non-empty Connected clears the Cloak label. Connecting also
            // clears the recommendation protocol, so a stale value does not outlive a reconnect
            // attempt.
            xrayEngine.state.collect { newState ->
                if (newState is VpnState.Connected && newState.protocol.isNotEmpty()) {
                    _cloakProtocol.value = ""
                    _protocolForRecommendation.value = newState.protocol
                } else if (newState is VpnState.Connecting) {
                    _cloakProtocol.value = ""
                    _protocolForRecommendation.value = ""
                } else if (newState !is VpnState.Connected) {
                    _cloakProtocol.value = ""
                }
            }
        }

        // Слушаем состояние CloakEngine для обновления протокола (плавное обновление)
        viewModelScope.launch {
            cloakEngine.state.collect { newState ->
                // Cloak показываем только когда WebSocket РЕАЛЬНО подключён (не CONNECTING)
                if (newState is VpnState.Connected && newState.protocol == "websocket") {
                    val wsProto = "🎭 Cloak (WebSocket)"
                    _cloakProtocol.value = wsProto
                    _protocolForRecommendation.value = wsProto
                } else {
                    _cloakProtocol.value = ""
                }
            }
        }

        // Слушаем глобальное состояние VPN — при отключении сбрасываем ВСЕ протоколы
        viewModelScope.launch {
            // This runs last and overrides both listeners above: any global state other than
            // Connected or Connecting wipes both protocol values, whatever each engine reported.
            VpnForegroundService.globalVpnState.collect { vpnState ->
                if (vpnState !is VpnState.Connected && vpnState !is VpnState.Connecting) {
                    _cloakProtocol.value = ""
                    _protocolForRecommendation.value = ""
                }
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
    
    /** Обновляет сетевую среду (страна, город, провайдер) после необязательной паузы */
    private fun refreshNetworkEnv(settleDelayMs: Long = 0L) {
        viewModelScope.launch {
            // An optional pause lets a newly switched network settle before the lookup; zero or
            // negative skips the wait.
            if (settleDelayMs > 0) {
                kotlinx.coroutines.delay(settleDelayMs)
            }
            try {
                val geoResp = withContext(Dispatchers.IO) { fetchNetworkEnvJson() }
                val json = JSONObject(geoResp)
                val ready = json.optString("status", "") == "success"
                // Any reply whose status is not "success" is ignored, and network errors or bad
                // JSON are swallowed, so the old values stay in place.
                if (ready) parseAndApplyNetworkEnv(json)
            } catch (_: Exception) { }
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

        val url = java.net.URL("http://ip-api.com/json/?fields=status,country,countryCode,regionName,city,isp,org")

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
        val protocol = if (countryCode in restrictedCountries) "DPI/TCP" else ""
        // Empty parts are dropped before joining, e.g. "Германия", "", "Hetzner", "" gives
        // "Германия, Hetzner".
        _networkEnvInfo.value = listOf(country, city, isp, protocol).filter { it.isNotEmpty() }.joinToString(", ")
        // Разбиваем на местоположение и провайдера:
        _networkLocationInfo.value = listOf(country, city).filter { it.isNotEmpty() }.let { if (it.isNotEmpty()) it.joinToString(", ") else null }
        _networkIspInfo.value = listOf(isp, protocol).filter { it.isNotEmpty() }.let { if (it.isNotEmpty()) it.joinToString(", ") else null }
        _detectedCountryCode.value = countryCode
        Log.i(TAG, "Network env refreshed: ${_networkEnvInfo.value}, country=$countryCode")
    }
}
