package com.talrario.android.ui.viewmodel

import android.net.VpnService

class ReconnectNeedsConsentCheck(private val viewModel: MainViewModel) {
    /**
     * Non-null from prepare means the VPN consent dialog must be shown first.
     */
    suspend operator fun invoke() = VpnService.prepare(viewModel.context) != null
}
