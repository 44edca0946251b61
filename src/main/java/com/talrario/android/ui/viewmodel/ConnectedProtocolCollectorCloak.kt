package com.talrario.android.ui.viewmodel

import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Disconnected events from other protocols are dropped. A Connected state stores its protocol as
 * current, which lets its own later Disconnected through.
 */
class ConnectedProtocolCollectorCloak(private val viewModel: MainViewModel) : FlowCollector<VpnState> {
    // A Disconnected state is only taken over while Cloak/OpenVPN is the current protocol
    override suspend fun emit(value: VpnState) = viewModel.run { if (value !is VpnState.Disconnected || _currentProtocol.value == VpnProtocol.CLOAK_OPENVPN) { _vpnState.value = value; if (value is VpnState.Connected) { _currentProtocol.value = value.protocol } } }
}
