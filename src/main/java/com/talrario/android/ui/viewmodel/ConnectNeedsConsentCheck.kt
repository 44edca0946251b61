package com.talrario.android.ui.viewmodel

import android.net.VpnService

class ConnectNeedsConsentCheck(private val viewModel: MainViewModel) {
    /**
     * VpnService.prepare returns non-null while user consent is still needed.
     */
    suspend operator fun invoke() = VpnService.prepare(viewModel.context) != null
}
