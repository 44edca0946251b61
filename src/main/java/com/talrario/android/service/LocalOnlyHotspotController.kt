/*
 * Drives a local-only Wi-Fi hotspot through WifiManager and publishes its lifecycle and effective
 * SSID/password as state flows. enableTethering sets STARTING and requests the hotspot. The
 * callback, run on the main looper, stores the reservation and switches to ACTIVE, FAILED or IDLE.
 * disableTethering closes any held reservation and resets both flows. A reservation that arrives
 * after that reset is closed in onStarted instead of being kept.
 */
package com.talrario.android.service

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hotspot via LocalOnlyHotspotReservation.
 */
class LocalOnlyHotspotController(private val context: Context) : TetheringController {

    private val _state = MutableStateFlow(TetheringState.IDLE)
    override val stateFlow: StateFlow<TetheringState> = _state.asStateFlow()

    private val _actualConfig = MutableStateFlow<HotspotConfig?>(null)
    override val actualConfig: StateFlow<HotspotConfig?> = _actualConfig.asStateFlow()

    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    override fun enableTethering(config: HotspotConfig): Boolean {
        // Repeated calls while active succeed without a new request, but a call while still
        // STARTING issues another request.
        if (_state.value == TetheringState.ACTIVE) return true
        _state.value = TetheringState.STARTING

        return try {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // With Wi-Fi switched off no request is made; the state goes to FAILED and false is
            // returned.
            if (!wm.isWifiEnabled) { _state.value = TetheringState.FAILED; return false }

            wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation?) {
                    // Tethering was disabled while the request was pending: release it at once.
                    if (_state.value != TetheringState.STARTING) {
                        try { res?.close() } catch (_: Exception) {}
                        return
                    }
                    // The reservation is held until disableTethering closes it, and closing it is
                    // what lets the system stop the hotspot.
                    reservation = res
                    val wc = res?.wifiConfiguration
                    // Если резервация не вернула SSID/пароль — берём их из запрошенного конфига.
                    @Suppress("DEPRECATION")
                    _actualConfig.value = HotspotConfig(
                        ssid     = wc?.SSID ?: config.ssid,
                        password = wc?.preSharedKey ?: config.password,
                        isActive = true
                    )
                    _state.value = TetheringState.ACTIVE
                    Log.i(TAG, "LocalOnly ACTIVE: ${_actualConfig.value?.ssid}")
                }
                override fun onFailed(reason: Int) {
                    _state.value = TetheringState.FAILED
                    Log.e(TAG, "LocalOnly FAILED: $reason")
                }
                override fun onStopped() {
                    _state.value = TetheringState.IDLE
                    _actualConfig.value = null
                }
            }, Handler(Looper.getMainLooper()))
            // True means only that the request was submitted; the outcome arrives later through
            // the callback and stateFlow.
            true
        } catch (e: Exception) {
            Log.e(TAG, "LocalOnly error: ${e.message}")
            _state.value = TetheringState.FAILED
            false
        }
    }

    override fun disableTethering(): Boolean {
        // Close errors are swallowed, so the state is reset to IDLE and true is returned.
        try { reservation?.close() } catch (_: Exception) {}
        reservation = null
        _actualConfig.value = null
        _state.value = TetheringState.IDLE
        return true
    }

    override fun getTetheringState(): TetheringState = _state.value

    companion object {
        private const val TAG = "LocalOnlyHotspot"
    }
}
