package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanCache
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.ServerCache
import com.talrario.android.service.TrafficMonitor
import com.talrario.android.service.VpnForegroundService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: SharedPreferences,
    private val trafficMonitor: TrafficMonitor,
    private val licenseRepo: LicenseRepository,
    private val tokenStore: TokenStore,
    private val serverCache: ServerCache
) : ViewModel() {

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
        if (planType.isPremium()) {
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

    companion object {
        private const val TAG = "MainViewModel"
    }
}
