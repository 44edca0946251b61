/*
 * Sets the state to Connecting, tears down all connections and waits half a second. It then
 * replaces any pending connect job with a post-call connect.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Restart VPN after phone call.
 */
internal suspend fun VpnForegroundService.restartConnectAfterPhoneCall() {
    _state.value = VpnState.Connecting
    disconnectAll()
    delay(500)
    connectJob?.cancel()
    connectJob = scope.launch {
        connectAfterPhoneCall()
    }
}
