package com.talrario.android.ui.viewmodel

import com.talrario.android.domain.model.VpnState

/**
 * Returns true only for VpnState.Connected. Every other state, including Disconnected, gives
 * false.
 */
class ConnectedStateCheck {
    suspend operator fun invoke(it: VpnState) = it is VpnState.Connected
}
