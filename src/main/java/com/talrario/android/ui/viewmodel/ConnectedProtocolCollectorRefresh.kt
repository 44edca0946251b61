package com.talrario.android.ui.viewmodel

import com.talrario.android.domain.model.VpnState

import kotlinx.coroutines.flow.FlowCollector

class ConnectedProtocolCollectorRefresh(private val viewModel: MainViewModel) : FlowCollector<VpnState> {
    /**
     * Every state is taken over here. The IP is refreshed only on Connected or Disconnected, not
     * on intermediate states.
     */
    override suspend fun emit(value: VpnState) = viewModel.run { _vpnState.value = value; if (value is VpnState.Connected) { _currentProtocol.value = value.protocol; refreshMyIp() } else if (value is VpnState.Disconnected) { refreshMyIp() } }
}
