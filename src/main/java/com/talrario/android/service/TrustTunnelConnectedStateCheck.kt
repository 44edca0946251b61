package com.talrario.android.service

import com.talrario.android.domain.model.VpnState

private class TrustTunnelConnectedStateCheck {
    /**
     * True for Disconnected as well as Connected, so the wait ends on either settled outcome.
     */
    operator fun invoke(state: VpnState): Boolean =
        state is VpnState.Connected || state is VpnState.Disconnected
}
