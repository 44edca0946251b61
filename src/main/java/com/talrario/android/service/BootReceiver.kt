package com.talrario.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.talrario.android.domain.model.VpnProtocol
import dagger.hilt.android.AndroidEntryPoint

/**
 * Starts the VPN after the device boots when the user turned on auto-connect or always-on.
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("auto_connect", false) && !prefs.getBoolean("always_on", false)) return
        val protocol = prefs.getString("protocol", VpnProtocol.AUTO.name) ?: VpnProtocol.AUTO.name
        Log.i("BootReceiver", "Boot completed — starting VPN (protocol=$protocol)")
        val service = Intent(context, VpnForegroundService::class.java).apply {
            action = VpnForegroundService.ACTION_CONNECT
            putExtra(VpnForegroundService.EXTRA_PROTOCOL, protocol)
            putExtra(VpnForegroundService.EXTRA_ALL_TRAFFIC, prefs.getBoolean("all_traffic", false))
        }
        context.startForegroundService(service)
    }
}
