package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.service.TrafficMonitor
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.util.AppUpdateManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: SharedPreferences,
    private val trafficMonitor: TrafficMonitor,
    private val updateManager: AppUpdateManager,
    private val licenseRepo: LicenseRepository,
    private val deviceSyncManager: DeviceSyncManager,
    private val tokenStore: TokenStore
) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private val _currentProtocol = MutableStateFlow(VpnProtocol.AUTO)
    private val _isPremium = MutableStateFlow(false)
    private val _isProfessional = MutableStateFlow(false)

    private val _planDisplayName = MutableStateFlow("")
    private val _licenseResult = MutableStateFlow<Boolean?>(null)
    private val _activationState = MutableStateFlow("idle") // idle | loading | success | error
    private val _isLoggedIn = MutableStateFlow<Boolean>(false)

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

}
