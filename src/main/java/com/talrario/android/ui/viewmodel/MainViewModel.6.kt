package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.domain.model.PlanCache
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.TalrarioClient
import com.talrario.android.service.ServerCache
import com.talrario.android.service.VpnForegroundService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    private val client: TalrarioClient,
    private val serverCache: ServerCache,
    private val prefs: SharedPreferences,
    @ApplicationContext private val context: Context
) : ViewModel() {

    val vpnState: StateFlow<VpnState> = client.state

    private val _isProfessional = MutableStateFlow(false)

    // Processing state; protocol switches are ignored while it is set
    private val _isProcessing = MutableStateFlow(false)

    // Set while a manual protocol switch is in progress
    private val _isSwitchingProtocol = MutableStateFlow(false)

    // Optimistic UI state for immediate feedback (override during transitions)
    val _optimisticState = MutableStateFlow<VpnState?>(null)

    // Protocol currently in use or selected for the next connect
    val _currentProtocol = MutableStateFlow(VpnProtocol.WIREGUARD)
    private val currentProtocol: StateFlow<VpnProtocol> = _currentProtocol.asStateFlow()

    // Protocol explicitly picked by a manual switch or a server change rotation
    private val _userSelectedProtocol = MutableStateFlow<VpnProtocol?>(null)

    companion object {
        // Manual switch order for non-Pro users
        val PROTOCOL_CYCLE = listOf(
            VpnProtocol.AMNEZIAWG_RU,
            VpnProtocol.OPENVPN,
            VpnProtocol.CLOAK_OPENVPN,
            VpnProtocol.WIREGUARD,
            VpnProtocol.AMNEZIAWG,
        )

        // Manual switch order for Pro users
        val PROTOCOL_CYCLE_PRO = listOf(
            VpnProtocol.REALITY,
            VpnProtocol.OPENVPN,
            VpnProtocol.CLOAK_OPENVPN,
            VpnProtocol.WIREGUARD,
            VpnProtocol.AMNEZIAWG_RU,
            VpnProtocol.AMNEZIAWG,
        )

        // Whether pressing a server should also rotate the protocol for this plan
        fun rotatesProtocolOnServerChange(plan: PlanType): Boolean = when (plan) {
            PlanType.EARLY_ACCESS -> true
            else -> false
        }

        // Alternates between the two AmneziaWG variants; any other protocol starts at AMNEZIAWG_RU
        fun nextRotationProtocol(current: VpnProtocol): VpnProtocol = when (current) {
            VpnProtocol.AMNEZIAWG_RU -> VpnProtocol.AMNEZIAWG
            VpnProtocol.AMNEZIAWG    -> VpnProtocol.AMNEZIAWG_RU
            else                     -> VpnProtocol.AMNEZIAWG_RU
        }

    }

    /**
     * Protocol rotation on a server change press.
     * Plans without rotation keep the current protocol.
     * Otherwise the next rotation protocol becomes both the current and the user-selected one,
     * and the legacy "openrus" server pref is reset to "auto" unless the new protocol is Cloak OpenVPN.
     */
    internal fun rotateProtocolForServerChange(): VpnProtocol {
        val plan = PlanCache.read(prefs)
        // The connected protocol takes priority over the stored selection as the rotation base.
        val oldProto = vpnState.let { st ->
            (st.value as? VpnState.Connected)?.protocol ?: currentProtocol.value
        }
        // Checked after reading the state, but plans without rotation return with no pref or flow
        // changes.
        if (!rotatesProtocolOnServerChange(plan)) {
            return currentProtocol.value
        }
        val newProto = nextRotationProtocol(oldProto)
        _currentProtocol.value = newProto
        // Marked user-selected so the rotated protocol counts as an explicit choice, not a
        // default.
        _userSelectedProtocol.value = newProto

        // Legacy "openrus" pref cleanup: if the new protocol isn't Cloak OpenVPN and pref==openrus → reset to auto
        if (newProto != VpnProtocol.CLOAK_OPENVPN &&
            prefs.getString("selected_server", "auto") == "openrus") {
            prefs.edit().putString("selected_server", "auto").apply()
            Log.i("MainViewModel", "Rotation: openrus supports only \u041e\u041b\u042c\u0413\u0410, reset server to auto for $newProto")
        }
        Log.i("MainViewModel", "Server change rotation (${plan}): $oldProto → $newProto")
        return newProto
    }

    /**
     * Manual protocol switch.
     * Updates the current protocol immediately.
     * If connected → optimistic Connecting state + onRequestPermission, the service reconnects with the new protocol.
     * If disconnected → only the selection changes for the next connect.
     *
     * The switching flag stays set until either:
     *   - the new protocol reaches Connecting/Connected/Error, or
     *   - the safety timeout (8s) passes.
     */
    fun switchProtocol(onRequestPermission: () -> Unit) {
        // Guard read outside the coroutine; the switching flag is set only once the launched body
        // starts.
        if (_isProcessing.value || _isSwitchingProtocol.value) {
            Log.w("MainViewModel", "Already processing, ignoring protocol switch")
            return
        }

        // A live Connected protocol wins over the stored selection, so the cycle advances from
        // what is actually running.
        var connectedProto = (vpnState.value as? VpnState.Connected)?.protocol
        val baseProtocol = connectedProto ?: _currentProtocol.value
        val nextProtocol = getNextProtocol(baseProtocol)

        Log.i("MainViewModel", "Switching protocol: $baseProtocol → $nextProtocol (userSelected=${_userSelectedProtocol.value}, currentProtocol=${_currentProtocol.value}, connectedProto=$connectedProto)")

        // Captured before launching so the finally block waits only when a tunnel was up at press
        // time.
        val wasConnected = vpnState.value is VpnState.Connected

        viewModelScope.launch {
            _isSwitchingProtocol.value = true
            try {
                _userSelectedProtocol.value = nextProtocol
                _currentProtocol.value = nextProtocol
                Log.i("MainViewModel", "switchProtocol: protocol updated to $nextProtocol")

                // Clean up legacy "openrus" server pref
                val pref = prefs.getString("selected_server", "auto")
                // Unlike rotation, a manual switch resets openrus whatever the new protocol is,
                // and also clears the server cache.
                if (pref == "openrus") {
                    prefs.edit().putString("selected_server", "auto").apply()
                    serverCache.clear()
                    Log.i("MainViewModel", "Cleared legacy 'openrus' server pref → auto")
                }

                if (wasConnected) {
                    // Show "processing" overlay immediately; clear only when new protocol lands.
                    _optimisticState.value = VpnState.Connecting
                    Log.i("MainViewModel", "switchProtocol: calling onRequestPermission for $nextProtocol (service will auto-disconnect)")
                    // Expected to lead to the service tearing down the old tunnel; the finally
                    // block below waits for that rather than disconnecting here.
                    onRequestPermission() // the service disconnects the old tunnel itself
                    Log.i("MainViewModel", "switchProtocol: onRequestPermission called")
                }
            } catch (e: Exception) {
                // Clears the optimistic state at once; the waits in finally still run if a tunnel
                // was connected.
                Log.e("MainViewModel", "Protocol switch error: ${e.message}", e)
                _optimisticState.value = null
            } finally {
                // Wait until service transitions out of Connected (disconnect complete).
                if (wasConnected) {
                    // Total wait shared by both loops; this phase stops at 5s or once the state
                    // leaves Connected, whichever is first.
                    val disconnectDeadline = 5_000L
                    var waited = 0L
                    while (waited < disconnectDeadline &&
                           vpnState.value is VpnState.Connected) {
                        kotlinx.coroutines.delay(50)
                        waited += 50
                    }
                    // Then wait for the new protocol to reach Connecting/Connected/Error.
                    val targetDeadline = 8_000L
                    while (waited < targetDeadline) {
                        val s = vpnState.value
                        // Any of these states counts as the switch landing; Connecting lets the
                        // service's own state take over from the optimistic overlay.
                        if (s is VpnState.Connecting || s is VpnState.Connected || s is VpnState.Error) break
                        kotlinx.coroutines.delay(100)
                        waited += 100
                    }
                }
                // Cleared on every path, including after an exception, so the override never
                // outlives the switch.
                _optimisticState.value = null
                // Reset last, after the waits, so a second press during a reconnect is still
                // rejected by the guard at the top.
                _isSwitchingProtocol.value = false
            }
        }
    }

    /** Next protocol in the plan's cycle; protocols outside the cycle start at its first entry. */
    fun getNextProtocol(current: VpnProtocol): VpnProtocol {
        val cycle = if (_isProfessional.value) PROTOCOL_CYCLE_PRO else PROTOCOL_CYCLE
        val idx = cycle.indexOf(current)
        // Wraps at the end of the cycle: for non-Pro users AMNEZIAWG goes to AMNEZIAWG_RU. A
        // protocol outside the cycle, such as REALITY for a non-Pro user, maps to the first entry.
        return if (idx >= 0) cycle[(idx + 1) % cycle.size] else cycle.first()
    }

    /** Waits until the VPN state is Disconnected or the timeout has passed. */
    private suspend fun waitForDisconnect(timeoutMs: Long) {
        val start = System.currentTimeMillis()
        // Stops at Disconnected; Error or Connecting keep polling until the timeout.
        while (vpnState.value !is VpnState.Disconnected) {
            // The limit can be overshot by up to one 100ms delay.
            if (System.currentTimeMillis() - start > timeoutMs) {
                Log.w("MainViewModel", "Disconnect timeout after ${timeoutMs}ms")
                break
            }
            kotlinx.coroutines.delay(100)
        }
    }

    fun disconnect() {
        val intent = Intent(context, VpnForegroundService::class.java).apply {
            action = "com.talrario.android.ACTION_DISCONNECT"
        }
        // Sends the disconnect as a service intent; the state flow reflects the result later.
        context.startService(intent)
    }

}
