/*
 * Runs a hotspot that shares the device's VPN connection. startHotspot checks the license, builds
 * an SSID and a random password, and asks the tethering controller to enable. It then turns on
 * forwarding with isolation rules, starts the client monitor and starts a 30-second battery loop.
 * stopHotspot undoes these steps in reverse order and clears the active flag and config.
 * onVpnDisconnected blocks forwarding before stopping, so losing the VPN ends sharing; state is
 * published through StateFlows, some passed straight through from the controller and monitor.
 */
package com.talrario.android.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import android.util.Log
import com.talrario.android.data.repository.LicenseRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Управляет раздачей VPN-трафика через хотспот.
 * При отключении VPN хотспот автоматически выключается (kill switch).
 */
@Singleton
class VpnHotspotManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val licenseRepository: LicenseRepository
) {
    companion object {
        private const val TAG = "VpnHotspotManager"
        /**
         * Exceeding this only produces a log warning in the battery loop; no client is refused
         * here.
         */
        private const val MAX_CLIENTS = 10
        private const val BATTERY_WARN_THRESHOLD = 25
        /**
         * The shutdown range is 1 to 14, so exactly 15% keeps running, and 0 or the unknown value
         * -1 never triggers it.
         */
        private const val BATTERY_SHUTDOWN_THRESHOLD = 15
    }

    private val tetheringController = TetheringControllerFactory.create(context)
    private val trafficForwarder = TrafficForwarder()
    private val clientMonitor = ClientMonitor()

    // Состояние
    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    private val _hotspotConfig = MutableStateFlow<HotspotConfig?>(null)
    val hotspotConfig: StateFlow<HotspotConfig?> = _hotspotConfig.asStateFlow()

    val connectedClients: StateFlow<List<TetheredClient>> = clientMonitor.clientsFlow
    
    // Верифицированное состояние tethering из TetheringController
    val tetheringState: StateFlow<TetheringState> = tetheringController.stateFlow
    /**
     * The controller's reported config, which getWifiQrString prefers over the generated
     * _hotspotConfig.
     */
    val actualHotspotConfig: StateFlow<HotspotConfig?> = tetheringController.actualConfig

    private var batteryMonitorJob: Job? = null
    /**
     * SupervisorJob means one failed child does not cancel the scope, so later startBatteryMonitor
     * calls can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Включить хотспот. Проверяет лицензию.
     * Возвращает конфигурацию или ошибку.
     */
    suspend fun startHotspot(): Result<HotspotConfig> {
        // The license check runs first, so a refusal leaves the config, tethering and forwarding
        // untouched.
        val canUse = canUseHotspot()
        if (!canUse) {
            return Result.failure(Exception("Hotspot доступен только для корпоративных тарифов"))
        }

        val config = generateConfig()
        // This is stored before the enable call; if that call returns false, the value stays set
        // while _isActive stays false.
        _hotspotConfig.value = config

        // Используем TetheringController для enable (async через callback)
        val enableInitiated = tetheringController.enableTethering(config)
        // True only means an asynchronous start began, not that the hotspot is up; tetheringState
        // reports the outcome.
        if (!enableInitiated) {
            Log.e(TAG, "enableTethering returned false")
            return Result.failure(Exception("Не удалось запустить хотспот"))
        }

        Log.i(TAG, "enableTethering returned true (async start)")
        
        // Setup traffic forwarding
        trafficForwarder.enableForwarding()
        trafficForwarder.addIsolationRules()

        // Запускаем монитор клиентов
        clientMonitor.startMonitoring()

        // Запускаем монитор батареи
        startBatteryMonitor()

        // Set only after forwarding and both monitors are started.
        _isActive.value = true
        Log.i(TAG, "Hotspot started: SSID=${config.ssid}")
        // The returned copy has isActive = true, while the stored _hotspotConfig keeps the generated
        // value unchanged.
        return Result.success(config.copy(isActive = true))
    }

    /**
     * Выключить хотспот
     */
    fun stopHotspot() {
        Log.i(TAG, "Stopping hotspot...")
        // The safe call covers a stop before any start, when no battery job exists yet.
        batteryMonitorJob?.cancel()
        clientMonitor.stopMonitoring()
        trafficForwarder.removeIsolationRules()
        trafficForwarder.disableForwarding()
        
        // Используем TetheringController для disable
        tetheringController.disableTethering()
        
        _isActive.value = false
        _hotspotConfig.value = null
        Log.i(TAG, "Hotspot stopped")
    }

    /**
     * Вызывается когда VPN отключается.
     * Автоматически выключает хотспот = kill switch для хотспота.
     */
    fun onVpnDisconnected() {
        // The guard makes repeated disconnect events no-ops once the hotspot is stopped.
        if (_isActive.value) {
            Log.i(TAG, "VPN disconnected — stopping hotspot (kill switch)")
            trafficForwarder.blockForwarding()
            stopHotspot()
        }
    }

    fun onVpnReconnected() {
        // After a kill switch, stopHotspot has already set _isActive to false, so a reconnect does
        // not unblock or restart anything.
        if (_isActive.value) {
            trafficForwarder.unblockForwarding()
        }
    }

    /**
     * Проверяет может ли пользователь использовать хотспот
     */
    suspend fun canUseHotspot(): Boolean {
        return licenseRepository.canUseHotspot()
    }

    /**
     * Генерация SSID и пароля
     * SSID: TALRARIO-XXXX
     * Password: 8 символов, безопасные
     */
    private fun generateConfig(): HotspotConfig {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Example: an ID ending in "789a" gives SSID TALRARIO-789A; a null ID gives TALRARIO-0000,
        // and an ID shorter than four characters is used whole.
        val suffix = (androidId ?: "0000").takeLast(4).uppercase()
        return HotspotConfig(
            ssid = "TALRARIO-$suffix",
            password = generatePassword(8)
        )
    }

    private fun generatePassword(length: Int): String {
        val random = SecureRandom()
        // The 55-character alphabet leaves out I, O, i, l, o, 0 and 1; each of the eight
        // characters is picked uniformly by nextInt(55).
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    /**
     * Возвращает строку для генерации QR-кода (WiFi QR формат)
     * Использует верифицированную конфигурацию из TetheringController
     */
    fun getWifiQrString(): String? {
        val config = actualHotspotConfig.value ?: _hotspotConfig.value ?: return null
        // Wi-Fi QR format: T is the auth type, S the SSID and P the password, ended by ";;".
        return "WIFI:T:WPA;S:${config.ssid};P:${config.password};;"
    }
    
    /**
     * Обновить конфигурацию из системы (для верификации)
     */
    fun refreshActualConfig() {
        tetheringController.refreshConfig()
    }

    /**
     * Монитор батареи: выключение при < 15%, предупреждение при превышении лимита клиентов
     */
    private fun startBatteryMonitor() {
        // Cancelling first keeps repeated starts from running two loops.
        batteryMonitorJob?.cancel()
        batteryMonitorJob = scope.launch {
            // Inside launch this isActive is the coroutine's, not the class's StateFlow, so
            // cancelling the job ends the loop.
            while (isActive) {
                // The first check comes 30 seconds after start, not immediately.
                delay(30_000) // проверяем каждые 30 секунд
                val battery = getBatteryLevel()
                when {
                    // At 14%, stopHotspot runs, which also cancels this job, and the return ends
                    // the loop.
                    battery in 1 until BATTERY_SHUTDOWN_THRESHOLD -> {
                        Log.w(TAG, "Battery < $BATTERY_SHUTDOWN_THRESHOLD% ($battery%) — stopping hotspot")
                        stopHotspot()
                        return@launch
                    }
                    // Reached only outside the shutdown range, and it logs again every 30 seconds
                    // while the count stays above the limit.
                    clientMonitor.connectedClients.size > MAX_CLIENTS -> {
                        Log.w(TAG, "Client limit exceeded: ${clientMonitor.connectedClients.size} > $MAX_CLIENTS")
                    }
                }
            }
        }
    }

    private fun getBatteryLevel(): Int {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        val batteryIntent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Example: level 50 with scale 200 gives 25; a missing intent gives -1 * 100 / 100 = -1.
        return if (scale > 0) (level * 100 / scale) else -1
    }
}
