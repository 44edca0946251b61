/*
 * Drives the device's Wi-Fi hotspot through hidden platform methods reached by reflection,
 * publishing progress in one state flow and the system-reported SSID/password in another.
 * enableTethering returns early when already ACTIVE or when the system already reports the hotspot
 * on; otherwise it tries startTethering with a proxy callback, then setWifiApEnabled, then the
 * settings screen, stopping at the first that reports success. The startTethering path is
 * asynchronous: state stays STARTING until the proxy callback sets ACTIVE or FAILED.
 * readActualHotspotConfig is shared by the start paths and refreshConfig, while disableTethering
 * resets state to IDLE and clears the config whatever the platform calls did.
 */
package com.talrario.android.service

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import java.lang.reflect.Proxy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * System tethering controller. Tries, in order:
 * 1. startTethering() via reflection
 * 2. setWifiApEnabled() via reflection
 * 3. Open system hotspot settings (user manual)
 *
 * actualConfig is populated from the system's hotspot configuration
 * (SoftApConfiguration on API 33+, WifiApConfiguration otherwise).
 */
class SystemTetheringController(
    private val context: Context,
) : TetheringController {

    /**
     * Every path in this class writes here, and stateFlow and getTetheringState both read it.
     */
    private val _state = MutableStateFlow(TetheringState.IDLE)
    override val stateFlow: StateFlow<TetheringState> = _state.asStateFlow()

    /** The actual SSID/password set by the system after tethering starts */
    private val _actualConfig = MutableStateFlow<HotspotConfig?>(null)
    /**
     * Stays null until a start path or refreshConfig stores a readable config, and
     * disableTethering sets it back to null.
     */
    override val actualConfig: StateFlow<HotspotConfig?> = _actualConfig.asStateFlow()

    /**
     * A true result means a start was accepted, not that the hotspot is up: the reflection path
     * returns before its callback fires, and the settings path returns true with state left at
     * STARTING.
     */
    override fun enableTethering(config: HotspotConfig): Boolean {
        // A repeat call while ACTIVE returns without reading or applying the new config; a call
        // while STARTING runs the whole sequence again.
        if (_state.value == TetheringState.ACTIVE) return true
        _state.value = TetheringState.STARTING

        // Check if hotspot is already active before taking any action
        if (isHotspotAlreadyActive()) {
            // ACTIVE is set even when the config read below returns null, in which case the log
            // shows "unknown".
            _state.value = TetheringState.ACTIVE
            // Still read/refresh the actual config even if already active
            _actualConfig.value = readActualHotspotConfig()
            val actualSsid = _actualConfig.value?.ssid ?: "unknown"
            Log.i(TAG, "System hotspot already active, actual SSID=$actualSsid")
            return true
        }

        // The first success wins, so once startTethering is invoked without throwing, the later
        // fallbacks are skipped even if its callback later reports failure.
        if (tryStartTetheringReflection(config)) return true
        if (trySetWifiApEnabled(config)) return true
        return openSystemHotspotSettings(config)
    }

    /**
     * Any exception, including a missing method or a non-Boolean result, yields false, which sends
     * enableTethering on to the start paths.
     */
    private fun isHotspotAlreadyActive(): Boolean {
        return try {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // getDeclaredMethod searches only the runtime class's own declared methods, not its
            // superclasses.
            val isEnabled = wm.javaClass.getDeclaredMethod("isWifiApEnabled")
            isEnabled.isAccessible = true
            isEnabled.invoke(wm) as Boolean
        } catch (_: Exception) { false }
    }

    private fun tryStartTetheringReflection(config: HotspotConfig): Boolean {
        return try {
            // A null service throws here and is caught below, returning false.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)!!
            val cmClass = cm.javaClass

            // If this nested callback class cannot be loaded, the exception is caught and the
            // setWifiApEnabled fallback runs.
            val cbClass = Class.forName("android.net.ConnectivityManager\$OnStartTetheringCallback")
            // The handler is passed to startTethering so the proxy's callbacks are delivered on
            // the main thread.
            val handler = Handler(Looper.getMainLooper())
            // The proxy matches callback calls by method name only; any other invoked method does
            // nothing and returns null.
            val proxy = Proxy.newProxyInstance(
                cbClass.classLoader,
                arrayOf(cbClass)
            ) { _, method, _ ->
                when (method.name) {
                    "onTetheringStarted" -> {
                        // State changes before the config is read, so an observer may briefly see
                        // ACTIVE alongside the previous actualConfig value.
                        _state.value = TetheringState.ACTIVE
                        _actualConfig.value = readActualHotspotConfig()
                        Log.i(TAG, "System tethering STARTED, actual SSID=${_actualConfig.value?.ssid ?: "unknown"}")
                    }
                    "onTetheringFailed" -> {
                        // The config is left untouched on failure.
                        _state.value = TetheringState.FAILED
                        Log.e(TAG, "System tethering FAILED")
                    }
                }
                null
            }

            // Parameter types must match exactly; a mismatch throws NoSuchMethodException and the
            // method returns false.
            val method = cmClass.getDeclaredMethod(
                "startTethering",
                Integer.TYPE, // TETHERING_WIFI
                java.lang.Boolean.TYPE, // showProvisioningUi
                cbClass,
                Handler::class.java
            )
            method.invoke(cm, 0, false, proxy, handler)
            Log.i(TAG, "startTethering called via reflection")
            true
        } catch (e: Exception) {
            Log.w(TAG, "startTethering reflection failed: ${e.message}")
            false
        }
    }

    /**
     * Uses the requested SSID and password, with WPA_PSK, instead of reading them back from the
     * system.
     */
    private fun trySetWifiApEnabled(config: HotspotConfig): Boolean {
        return try {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Client Wi-Fi is switched off before the access point request, with a fixed 500 ms
            // block on the calling thread in between.
            if (wm.isWifiEnabled) {
                wm.isWifiEnabled = false
                Thread.sleep(500)
            }
            val wifiConfig = WifiConfiguration().apply {
                SSID = config.ssid
                preSharedKey = config.password
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            }
            // In Kotlin, Boolean::class.java is the primitive boolean type, matching a
            // (WifiConfiguration, boolean) signature.
            @Suppress("DEPRECATION")
            val method = wm.javaClass.getDeclaredMethod(
                "setWifiApEnabled",
                WifiConfiguration::class.java,
                Boolean::class.java
            )
            // A false result leaves state at STARTING, and enableTethering then moves on to the
            // settings screen.
            val result = method.invoke(wm, wifiConfig, true) as Boolean
            if (result) {
                _state.value = TetheringState.ACTIVE
                // setWifiApEnabled doesn't give us the actual SSID,
                // so use what we applied
                _actualConfig.value = config.copy(isActive = true)
                Log.i(TAG, "setWifiApEnabled OK: SSID=${config.ssid}")
            }
            result
        } catch (e: Exception) {
            Log.w(TAG, "setWifiApEnabled failed: ${e.message}")
            false
        }
    }

    /**
     * Tries the explicit TetherSettings screen first; if starting it throws, it falls back to the
     * wireless settings screen, and if that also throws, the outer catch sets FAILED and returns
     * false.
     */
    private fun openSystemHotspotSettings(config: HotspotConfig): Boolean {
        return try {
            // Try direct TetherSettings activity
            try {
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    setComponent(android.content.ComponentName(
                        "com.android.settings",
                        "com.android.settings.TetherSettings"
                    ))
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
                    // is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // Fallback to wireless settings
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            // Nothing here moves state to ACTIVE once the user turns the hotspot on; a later
            // refreshConfig call can.
            _state.value = TetheringState.STARTING // manual mode
            // Read whatever config the system currently has
            _actualConfig.value = readActualHotspotConfig()
            Log.i(TAG, "Opened system hotspot settings (manual), actual SSID=${_actualConfig.value?.ssid ?: "unknown"}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open settings: ${e.message}")
            _state.value = TetheringState.FAILED
            false
        }
    }

    /**
     * Read the actual hotspot config using a fallback chain:
     *   1. SoftApConfiguration (API 33+)
     *   2. WifiApConfiguration (reflection, all APIs)
     */
    private fun readActualHotspotConfig(): HotspotConfig? {
        // The first usable source wins; null is returned only when neither yields one.
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Try API 33+ SoftApConfiguration first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val method = wm.javaClass.getDeclaredMethod("getSoftApConfiguration")
                method.isAccessible = true
                // A null SoftApConfiguration returns null at once, without trying the legacy
                // getter.
                val softApConfig = method.invoke(wm) ?: return null

                val getSsid = softApConfig.javaClass.getDeclaredMethod("getSsid")
                val getPassphrase = softApConfig.javaClass.getDeclaredMethod("getPassphrase")

                // as? turns a non-String result into null, which sends control to the legacy
                // fallback.
                val ssid = getSsid.invoke(softApConfig) as? String
                val password = getPassphrase.invoke(softApConfig) as? String

                // Both values must be non-empty: an SSID with an empty passphrase, as on an open
                // network, is rejected here and read again through the legacy getter.
                if (!ssid.isNullOrEmpty() && !password.isNullOrEmpty()) {
                    Log.i(TAG, "Read SoftApConfiguration: SSID=$ssid")
                    return HotspotConfig(ssid, password, isActive = true)
                }
                // ssid or password was null/empty — fall through to WifiConfiguration fallback
            } catch (e: Exception) {
                Log.w(TAG, "getSoftApConfiguration failed: ${e.message}")
                // fall through
            }
        }

        // Fallback: legacy WifiConfiguration (getWifiApConfiguration, @hide via reflection)
        try {
            val method = wm.javaClass.getDeclaredMethod("getWifiApConfiguration")
            method.isAccessible = true
            val wifiConfig = method.invoke(wm) as? WifiConfiguration

            // Only the SSID must be non-empty here; a null preSharedKey becomes "".
            if (wifiConfig != null && !wifiConfig.SSID.isNullOrEmpty()) {
                Log.i(TAG, "Read WifiApConfiguration: SSID=${wifiConfig.SSID}")
                return HotspotConfig(wifiConfig.SSID, wifiConfig.preSharedKey ?: "", isActive = true)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getWifiApConfiguration failed: ${e.message}")
        }

        // Callers treat null as "unknown" in their logs, and refreshConfig keeps the previous
        // config.
        return null
    }

    override fun refreshConfig() {
        val actual = readActualHotspotConfig()
        // A readable config is stored as is; state becomes ACTIVE only if the system reports the
        // hotspot as running, even if it was never started through this controller.
        if (actual != null) {
            _actualConfig.value = actual
            // Also set state to ACTIVE if hotspot is actually running but state not updated
            if (_state.value != TetheringState.ACTIVE && isHotspotAlreadyActive()) {
                _state.value = TetheringState.ACTIVE
            }
            Log.i(TAG, "refreshConfig: SSID=${actual.ssid}")
        } else {
            Log.w(TAG, "refreshConfig: could not read system hotspot config")
        }
    }

    /**
     * The state flow passes through STOPPING on the way to IDLE.
     */
    override fun disableTethering(): Boolean {
        _state.value = TetheringState.STOPPING
        // stopTethering(int) is tried first; only if it throws is setWifiApEnabled(null, false)
        // tried, and errors from that second call are ignored.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)!!
            val cmClass = cm.javaClass
            val method = cmClass.getDeclaredMethod("stopTethering", Integer.TYPE)
            method.invoke(cm, 0) // TETHERING_WIFI
        } catch (e: Exception) {
            try {
                val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                val method = wm.javaClass.getDeclaredMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.java)
                method.invoke(wm, null, false)
            } catch (_: Exception) {}
        }
        // IDLE, a null config and a true result are set whether or not either platform call
        // succeeded.
        _state.value = TetheringState.IDLE
        _actualConfig.value = null
        return true
    }

    /**
     * Returns the same value stateFlow currently holds.
     */
    override fun getTetheringState(): TetheringState = _state.value

    companion object {
        private const val TAG = "SystemTethering"
    }
}
