package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.service.VpnHotspotManager
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel для экрана Hotspot
 */
@HiltViewModel
class HotspotViewModel @Inject constructor(
    private val hotspotManager: VpnHotspotManager,
    @ApplicationContext private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "HotspotVM"
        private const val PREFS_NAME = "app_settings"
        private const val KEY_ALL_TRAFFIC = "all_traffic"
        private const val KEY_ALL_TRAFFIC_BEFORE_HOTSPOT = "all_traffic_before_hotspot"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val isHotspotActive = hotspotManager.isActive
    val connectedClients = hotspotManager.connectedClients
    val hotspotConfig = hotspotManager.hotspotConfig
    val actualConfig = hotspotManager.actualHotspotConfig
    val tetheringState = hotspotManager.tetheringState

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Показывать QR-код, когда hotspot включён
    private val _showQrCode = MutableStateFlow(false)
    val showQrCode: StateFlow<Boolean> = _showQrCode.asStateFlow()

    init {
        // Следим за изменением isActive для обновления showQrCode
        viewModelScope.launch {
            // Keeps showQrCode in step with isActive when the hotspot changes outside
            // toggleHotspot; it may briefly repeat values set directly in toggleHotspot.
            hotspotManager.isActive.collect { active ->
                _showQrCode.value = active
            }
        }
    }

    /**
     * Toggle hotspot on/off
     * При включении — принудительно allTraffic=true
     * После включения — открыть системные настройки через колбек
     */
    fun toggleHotspot(openSystemHotspot: (() -> Unit)? = null) {
        // The branch is chosen from isActive at the moment the coroutine runs, so two quick taps
        // can both read the same state.
        viewModelScope.launch {
            Log.d(TAG, "toggleHotspot: isActive=${hotspotManager.isActive.value}")
            if (hotspotManager.isActive.value) {
                // On stop, allTraffic is restored after stopHotspot returns; the QR flag is also
                // cleared here without waiting for the isActive collector.
                hotspotManager.stopHotspot()
                // Восстанавливаем allTraffic до состояния ДО включения hotspot
                restoreAllTraffic()
                _showQrCode.value = false
                Log.i(TAG, "Hotspot OFF — allTraffic restored")
            } else {
                // Сохраняем текущее состояние allTraffic
                saveCurrentAllTraffic()
                // Принудительно включаем allTraffic
                enableAllTraffic()
                // allTraffic is already forced to true before this call, so a failed start must
                // undo it below.
                val result = hotspotManager.startHotspot()
                Log.d(TAG, "startHotspot result: ${result.isSuccess}, error=${result.exceptionOrNull()?.message}")
                if (result.isFailure) {
                    _error.value = result.exceptionOrNull()?.message
                    // Восстанавливаем при ошибке
                    restoreAllTraffic()
                } else {
                    // Показываем QR-код и сразу открываем системные настройки
                    _showQrCode.value = true
                    // Открываем системные настройки hotspot через колбек
                    openSystemHotspot?.invoke()
                }
                // Logged on both branches, including when startHotspot failed and allTraffic was
                // already restored.
                Log.i(TAG, "Hotspot ON — allTraffic forced to true")
            }
        }
    }

    /**
     * Сохранить текущее значение allTraffic (ДО включения hotspot)
     */
    private fun saveCurrentAllTraffic() {
        // Reads the current value before enableAllTraffic overwrites it; calling this again while
        // already forced would save true and lose the user's own setting.
        val currentAllTraffic = prefs.getBoolean(KEY_ALL_TRAFFIC, false)
        // apply() writes asynchronously; the in-memory value is visible to later reads at once, so
        // restore sees it.
        prefs.edit()
            .putBoolean(KEY_ALL_TRAFFIC_BEFORE_HOTSPOT, currentAllTraffic)
            .apply()
        Log.d(TAG, "Saved allTraffic before hotspot: $currentAllTraffic")
    }

    /**
     * Включить allTraffic принудительно (для hotspot)
     */
    private fun enableAllTraffic() {
        prefs.edit()
            .putBoolean(KEY_ALL_TRAFFIC, true)
            .apply()
        Log.d(TAG, "allTraffic forced to true for hotspot")
    }

    /**
     * Восстановить allTraffic до состояния ДО включения hotspot
     */
    private fun restoreAllTraffic() {
        // Defaults to false when nothing was saved, so a restore without a prior save turns
        // allTraffic off.
        val beforeValue = prefs.getBoolean(KEY_ALL_TRAFFIC_BEFORE_HOTSPOT, false)
        prefs.edit()
            .putBoolean(KEY_ALL_TRAFFIC, beforeValue)
            .apply()
        Log.d(TAG, "allTraffic restored to: $beforeValue")
    }

    /**
     * Принудительно обновить фактическую конфигурацию hotspot
     */
    fun refreshHotspotConfig() {
        viewModelScope.launch {
            hotspotManager.refreshActualConfig()
            Log.d(TAG, "Refreshed hotspot config: SSID=${getSsid()}")
        }
    }

    /**
     * Get WiFi QR code string
     */
    fun getWifiQrString(): String? = hotspotManager.getWifiQrString()

    fun refreshClients() {
    }

    /**
     * Get SSID from actual config or default config
     */
    fun getSsid(): String {
        // Prefers the config actually reported by the system over the requested one; empty string
        // when neither is known.
        return actualConfig.value?.ssid ?: hotspotConfig.value?.ssid ?: ""
    }

    /**
     * Get password from actual config or default config
     */
    fun getPassword(): String {
        // Same fallback order as getSsid.
        return actualConfig.value?.password ?: hotspotConfig.value?.password ?: ""
    }

    fun clearError() {
        _error.value = null
    }
}
