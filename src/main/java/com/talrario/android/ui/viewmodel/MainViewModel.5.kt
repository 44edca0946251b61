package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.vpn.VpnManager
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val vpnManager: VpnManager,
    private val prefs: SharedPreferences
) : ViewModel() {

    /**
     * The starting protocol comes from the stored preference, and toggleVpn may change it later in
     * Openrus mode.
     */
    private val _currentProtocol = MutableStateFlow(loadSavedProtocol())
    val currentProtocol: StateFlow<VpnProtocol> = _currentProtocol
    
    // ═══════════════════════════════════════════════════════════════
    // Optimistic state for instant UI feedback.
    // Forces "Connecting..." or "Disconnecting..." immediately on user click,
    // before the actual VPN state catches up.
    // ═══════════════════════════════════════════════════════════════
    private val _optimisticState = MutableStateFlow<VpnState?>(null)
    
    /**
     * The optimistic value wins whenever it is not null. The real VpnManager state shows through
     * only after it is cleared. WhileSubscribed(5000) keeps the upstream for 5 s after the last
     * collector leaves.
     */
    val vpnState: StateFlow<VpnState> = combine(
        vpnManager.vpnState,
        _optimisticState
    ) { actualState, optimistic ->
        // If user just clicked connect/disconnect, show optimistic state
        // Otherwise show the actual state from VpnManager
        optimistic ?: actualState
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        VpnState.Disconnected
    )
    
    // Track if user selected a specific protocol (vs Auto)
    private val _userSelectedProtocol = MutableStateFlow<VpnProtocol?>(null)
    val userSelectedProtocol: StateFlow<VpnProtocol?> = _userSelectedProtocol
    
    // Detected country code for "From Russia" logic
    private val _detectedCountryCode = MutableStateFlow<String?>(null)
    val detectedCountryCode: StateFlow<String?> = _detectedCountryCode

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing

    // Protocol switching state
    private val _isSwitchingProtocol = MutableStateFlow(false)
    val isSwitchingProtocol: StateFlow<Boolean> = _isSwitchingProtocol

    fun toggleVpn(onRequestPermission: () -> Unit) {
        // A click while either flag is set is dropped, so toggle cannot overlap a protocol switch
        // or another toggle.
        if (_isProcessing.value || _isSwitchingProtocol.value) {
            Log.e(TAG, "toggleVpn: Already processing, ignoring click")
            return
        }

        val currentState = vpnState.value
        val proto = _currentProtocol.value
        Log.e(TAG, "toggleVpn CALLED: current state=$currentState, protocol=$proto")

        // Check if Openrus server is selected — smart protocol handling
        val selectedServer = prefs.getString("selected_server", "auto") ?: "auto"
        // The protocol is rewritten before the coroutine starts. A detected country of RU forces
        // CLOAK_OPENVPN. Any other or unknown country (null becomes an empty string) only drops
        // CLOAK_OPENVPN back to AUTO and leaves other choices as they are.
        if (selectedServer == "openrus") {
            val countryCode = _detectedCountryCode.value?.uppercase() ?: ""
            if (countryCode == "RU") {
                // Native Russian user → OLGA only
                _currentProtocol.value = VpnProtocol.CLOAK_OPENVPN
                Log.i(TAG, "Openrus mode: forced protocol to CLOAK_OPENVPN (ОЛГА) — user is from Russia")
            } else {
                // Expat / unknown → don't force OLGA, fall back to AUTO.
                if (_currentProtocol.value == VpnProtocol.CLOAK_OPENVPN) {
                    _currentProtocol.value = VpnProtocol.AUTO
                }
                Log.i(TAG, "Openrus mode: expat user ($countryCode) — using auto-select on SPB server")
            }
        }

        viewModelScope.launch {
            _isProcessing.value = true
            // Read inside the coroutine after the Openrus block. Connecting also counts as
            // connected here, so a click during a connect attempt takes the disconnect branch.
            val state = vpnState.value
            val isConnected = state is VpnState.Connected || state is VpnState.Connecting
            
            try {
                if (!isConnected) {
                    // Connect: Show immediate feedback
                    Log.i(TAG, "toggleVpn: requesting VPN permission...")
                    // Set before onRequestPermission, so the UI shows Connecting even while the
                    // system consent dialog is up.
                    _optimisticState.value = VpnState.Connecting
                    
                    onRequestPermission()
                } else {
                    // Disconnect: Show immediate feedback
                    Log.i(TAG, "toggleVpn: disconnecting...")
                    _optimisticState.value = VpnState.Disconnecting
                    
                    disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "toggleVpn error: ${e.message}", e)
                // Clearing here is immediate, but the finally block still waits and clears it
                // again.
                _optimisticState.value = null
            } finally {
                // Keyed on the isConnected snapshot, not the live state, so the wait matches the
                // branch taken in try, even when that branch threw.
                if (!isConnected) {
                    // Connecting: keep the optimistic "Connecting..." state
                    // until the real vpnState settles to Connected/Error.
                    // Max wait: 15s
                    var waited = 0
                    // Polls every 100 ms for at most 150 rounds. Until it ends, _isProcessing
                    // stays true, so further clicks are ignored for up to 15 s when connect never
                    // settles.
                    while (waited < 15000) {
                        val real = vpnState.value
                        if (real is VpnState.Connected || real is VpnState.Error) break
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                } else {
                    // Disconnecting: wait for the real vpnState to confirm the tunnel
                    // is actually gone, capped at 5s.
                    var waited = 0
                    while (waited < 5000 && vpnState.value !is VpnState.Disconnected) {
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                }

                // Cleared only after the wait loop, so the optimistic state stays over the real
                // one for the whole wait, and the real state shows once both are cleared.
                _isProcessing.value = false
                _optimisticState.value = null
            }
        }
    }

    /**
     * Reconnect after a server change.
     *
     * Shows "Connecting..." right away and restarts the connection
     * in the view model scope.
     */
    fun reconnectForServerChange() {
        // Unlike toggleVpn, this does not check _isProcessing and does not set it.
        if (_isSwitchingProtocol.value) return
        // Both values are read before _optimisticState is set, because vpnState would report
        // Connecting right after that.
        val wasConnected = vpnState.value is VpnState.Connected
        // Snapshot of the active connection, taken before the reconnect changes anything.
        val activeSnapshot = vpnState.value as? VpnState.Connected
        // Show immediate "Connecting" feedback to the user.
        _optimisticState.value = VpnState.Connecting
        viewModelScope.launch {
            reconnectAfterServerChange(wasConnected, activeSnapshot)
        }
    }

    /**
     * Resets the selection to AUTO and connects to the best available server.
     */
    fun connectViaBestAvailable() {
        // Same guard as toggleVpn, so the two flows never run at once.
        if (_isProcessing.value || _isSwitchingProtocol.value) return

        // Set the persistent server preference to auto.
        // Uses commit() so the preference is written synchronously before the connection starts.
        prefs.edit().putString("selected_server", "auto").commit()

        // Reset current protocol to auto
        _currentProtocol.value = VpnProtocol.AUTO
        _userSelectedProtocol.value = null

        _optimisticState.value = VpnState.Connecting
        Log.i(TAG, "connectViaBestAvailable: explicit country dead-ended — reset to AUTO")

        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val needsConsent = withContext(Dispatchers.IO) {
                    // prepare returns non-null when the user has not yet granted VPN consent. The
                    // connect is then skipped rather than opening the dialog here.
                    VpnService.prepare(context) != null
                }
                if (needsConsent) {
                    Log.i(TAG, "connectViaBestAvailable: VPN consent not granted — awaiting manual connect")
                    // The return still runs the finally watchdog, so _isProcessing stays true
                    // until the state settles or 90 s pass.
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    if (isPureAutoMode(context)) {
                        vpnManager.autoConnect(context)
                    } else {
                        // Resolve the best country server actually available.
                        val resolved = pickBestConnectableServer(context)
                        when {
                            resolved == null -> {
                                Log.w(TAG, "connectViaBestAvailable: no eligible RU servers cached yet")
                            }
                            // Here connectToCountry runs before the prefs are written, the
                            // opposite of the else branch.
                            resolved.isAutoOnly -> {
                                // A null countryCode becomes an empty string, and an empty country
                                // falls back to that code.
                                val countryCode = resolved.countryCode ?: ""
                                val country = resolved.country.ifEmpty { countryCode }
                                Log.i(TAG, "connectViaBestAvailable: all RU pools auto-only and not OLGA-reachable — falling back to auto-pick")
                                vpnManager.connectToCountry(
                                    context, countryCode,
                                    resolved.getDisplayName(), isAutoMode = true
                                )
                                prefs.edit()
                                    .putString("selected_server", country)
                                    .putBoolean("auto_country_mode", true)
                                    .putString("auto_country_override", country)
                                    .commit()
                            }
                            else -> {
                                // Eligible — make the persistent prefs point to this country.
                                val countryCode = resolved.countryCode ?: ""
                                val country = resolved.country.ifEmpty { countryCode }
                                // The prefs are committed before autoConnect, so autoConnect reads
                                // the chosen country as the override.
                                prefs.edit()
                                    .putString("selected_server", country)
                                    .putBoolean("auto_country_mode", true)
                                    .putString("auto_country_override", country)
                                    .commit()
                                vpnManager.autoConnect(context)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "connectViaBestAvailable error: ${e.message}", e)
            } finally {
                // Watchdog: wait up to 90s for vpnState to settle on Connected
                // or on an Error that offers no auto fallback.
                var watchdogWaited = 0
                val watchdogMax = 90_000  // 90s
                // Polls every 150 ms, about 600 rounds at most. A run that leaves no state change
                // holds the buttons for the full 90 s.
                while (watchdogWaited < watchdogMax) {
                    val s = vpnState.value
                    if (s is VpnState.Connected) {
                        break
                    }
                    // An Error that offers auto fallback does not end the wait, since a further
                    // automatic attempt may still follow.
                    if (s is VpnState.Error && !s.offerAutoFallback) {
                        break
                    }
                    kotlinx.coroutines.delay(150)
                    watchdogWaited += 150
                }
                _isProcessing.value = false
                _optimisticState.value = null
            }
        }
    }

    companion object {
        private const val TAG = "MainViewModel"
    }

}
