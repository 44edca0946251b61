package com.talrario.android.ui.viewmodel

import android.content.Intent

import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.VpnForegroundService

class ReconnectForServerChangeStartRetry(private val viewModel: MainViewModel, private val protocolToUse: VpnProtocol) {
    /**
     * This is the same intent as the first reconnect attempt. An explicit protocol sets the
     * manual-switch flag and AUTO does not, and the cache is cleared before each start.
     */
    suspend operator fun invoke() = viewModel.run { serverCache.clear(); val intent = Intent(context, VpnForegroundService::class.java).apply { action = "com.talrario.android.ACTION_CONNECT"; putExtra("extra_protocol", protocolToUse.name); putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false)); if (protocolToUse != VpnProtocol.AUTO) { putExtra("EXTRA_MANUAL_PROTOCOL_SWITCH", true) } }; context.startService(intent) }
}
