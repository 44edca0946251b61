package com.talrario.android.ui.viewmodel

import android.content.Context
import android.telephony.TelephonyManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.util.RegionSignals
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel : ViewModel() {

    private val _detectedCountryCode = MutableStateFlow("")
    private val _myIpState = MutableStateFlow(MyIpState())

    /**
     * True while an IP refresh is in flight; further refresh requests are ignored until it ends.
     */
    private var myIpRefreshing = false
    private var myIpTimer: Job? = null

    private val _networkEnvInfo = MutableStateFlow("")
    private val _networkLocationInfo = MutableStateFlow<String?>(null)
    private val _networkIspInfo = MutableStateFlow<String?>(null)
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
            ipCountryCode = null,
            networkCountryIso = netIso,
            simCountryIso = simIso,
            localeCountry = localeCc
        )
        // With neither a country code nor an operator name, the earlier network values are left
        // unchanged.
        if (cc.isBlank() && operatorName.isBlank()) return
        val ruCountries = setOf("RU", "CN", "IR", "TR", "SA", "QA")
        // Codes not in the map are shown as the raw code, e.g. "JP" stays "JP".
        val countryName = mapOf(
            "RU" to "Россия", "CN" to "Китай", "IR" to "Иран", "TR" to "Турция",
            "SA" to "Саудовская Аравия", "QA" to "Катар", "US" to "США",
            "DE" to "Германия", "FR" to "Франция", "GB" to "Великобритания"
        )[cc] ?: cc
        // The "DPI/TCP" label is added only for codes in the set above.
        val dpiRisk = if (cc in ruCountries) "DPI/TCP" else ""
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
     * The previous known IP stays on screen (marked via isRefreshing) while a refresh runs.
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
                _myIpState.value = prev.copy(isRefreshing = true)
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
                        _myIpState.value = MyIpState(ip = ip, country = country, countryCode = cc, isVpnRoute = isVpnRoute)
                        android.util.Log.i("MainViewModel", "My IP: $ip, $country (VPN=$isVpnRoute)")
                    } else {
                        // An empty IP in the response keeps the last known state and only clears
                        // the refreshing mark.
                        _myIpState.value = prev.copy(isRefreshing = false)
                    }
                } else {
                    // Connected with no SOCKS5 port: a userspace request would not be measured
                    // through the tunnel, so show the published exit IP instead.
                    val exitIp = com.talrario.android.service.VpnForegroundService.globalExitIp
                    val connected = vpnState.value as? VpnState.Connected
                    if (exitIp.isBlank()) {
                        android.util.Log.w("MainViewModel", "My IP: TUN-only protocol and no published exit IP — keeping the previous value rather than querying direct")
                        _myIpState.value = prev.copy(isRefreshing = false)
                    } else {
                        _myIpState.value = MyIpState(
                            ip = exitIp,
                            country = connected?.serverName ?: "",
                            countryCode = "",
                            isVpnRoute = true
                        )
                        android.util.Log.i("MainViewModel", "My IP: TUN-only protocol — showing the session exit $exitIp (${connected?.serverName}), not measured")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("MainViewModel", "My IP refresh failed: ${e.message}")
                // Any failure, including unparseable JSON, keeps the previous IP instead of
                // blanking the screen.
                _myIpState.value = prev.copy(isRefreshing = false)
            } finally {
                myIpRefreshing = false
            }
        }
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

    companion object {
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
