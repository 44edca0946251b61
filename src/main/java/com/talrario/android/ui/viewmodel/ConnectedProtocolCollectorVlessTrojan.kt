package com.talrario.android.ui.viewmodel

import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Disconnected events from other protocols are ignored. A Connected state records its protocol, so
 * a later Disconnected from that protocol passes the check.
 */
class ConnectedProtocolCollectorVlessTrojan(private val viewModel: MainViewModel) : FlowCollector<VpnState> {
    // A Disconnected state is only taken over while VLESS Reality or Trojan is the current protocol
    override suspend fun emit(value: VpnState) = viewModel.run { if (value !is VpnState.Disconnected || _currentProtocol.value == VpnProtocol.VLESS_REALITY || _currentProtocol.value == VpnProtocol.TROJAN) { _vpnState.value = value; if (value is VpnState.Connected) { _currentProtocol.value = value.protocol } } }
}
