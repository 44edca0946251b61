package com.talrario.android.ui.viewmodel

import android.content.Intent

import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.VpnForegroundService

class ReconnectForServerChangeStart(private val viewModel: MainViewModel, private val protocolToUse: VpnProtocol) {
    /**
     * The manual-switch extra is set only for an explicit protocol, never for AUTO. This uses
     * startService, not startForegroundService, and the server cache is cleared first.
     */
    suspend operator fun invoke() = viewModel.run { serverCache.clear(); val intent = Intent(context, VpnForegroundService::class.java).apply { action = "com.talrario.android.ACTION_CONNECT"; putExtra("extra_protocol", protocolToUse.name); putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false)); if (protocolToUse != VpnProtocol.AUTO) { putExtra("EXTRA_MANUAL_PROTOCOL_SWITCH", true) } }; context.startService(intent) }
}
