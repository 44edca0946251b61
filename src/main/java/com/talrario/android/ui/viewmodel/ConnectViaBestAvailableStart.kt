package com.talrario.android.ui.viewmodel

import android.content.Intent

import com.talrario.android.service.VpnForegroundService

class ConnectViaBestAvailableStart(private val viewModel: MainViewModel) {
    /**
     * Clears the server cache before the connect intent so the service does not start from stale
     * server data. The protocol is AUTO, and the all-traffic flag defaults to false when the
     * preference is unset.
     */
    suspend operator fun invoke() = viewModel.run { serverCache.clear(); val intent = Intent(context, VpnForegroundService::class.java).apply { action = "com.talrario.android.ACTION_CONNECT"; putExtra("extra_protocol", "AUTO"); putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false)) }; context.startForegroundService(intent) }
}
