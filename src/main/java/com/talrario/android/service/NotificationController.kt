/*
 * Posts status notifications through NotificationManager on three channels that are created when
 * the singleton is built. The connected notification is ongoing, and its chronometer starts from
 * the session's beginning. The other notifications auto-cancel, and every notification opens
 * MainActivity. Traffic and expiry warnings are gated by the companion's checks, which can be
 * called without an instance. Each kind reuses a fixed ID, so a new post replaces the previous one
 * of that kind.
 */
package com.talrario.android.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.talrario.android.domain.model.LicenseInfo
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.MainActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NotificationController @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        const val CHANNEL_VPN     = "vpn_status"
        const val CHANNEL_TRAFFIC = "traffic_alerts"
        const val CHANNEL_SYSTEM  = "system"

        const val ID_VPN_STATUS   = 1001
        const val ID_TRAFFIC_WARN = 1002
        const val ID_DISCONNECTED = 1003
        const val ID_EXPIRY       = 1004

        const val TRAFFIC_WARN_THRESHOLD   = 0.80f
        const val EXPIRY_WARN_DAYS         = 7L

        /**
         * Warns only non-premium users from 80% inclusive up to 100% exclusive: 0.80 and 0.95
         * warn, 1.0 and 0.79 do not.
         */
        fun shouldWarnTraffic(state: TrafficState) =
            !state.isPremium && state.percentUsed >= TRAFFIC_WARN_THRESHOLD
                    && state.percentUsed < 1.0f

        /**
         * The range is inclusive at both ends, so 0 and 7 days warn while 8 or -1 do not.
         */
        fun shouldWarnExpiry(license: LicenseInfo) =
            license.daysUntilExpiry in 0..EXPIRY_WARN_DAYS
    }

    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager

    /**
     * Runs once per singleton, before any notify, so each channel exists when something is posted
     * to it.
     */
    init { createChannels() }

    private fun createChannels() {
        listOf(
            NotificationChannel(CHANNEL_VPN, "VPN Status",
                NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CHANNEL_TRAFFIC, "Traffic Alerts",
                NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_SYSTEM, "System",
                NotificationManager.IMPORTANCE_DEFAULT),
        ).forEach { nm.createNotificationChannel(it) }
    }

    /**
     * Request code 0 with the same intent yields the same PendingIntent on every call;
     * FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE stops senders from altering the intent.
     */
    private fun mainIntent(): PendingIntent =
        PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun notifyConnected(protocol: VpnProtocol, serverName: String, sessionSec: Long) {
        val proto = when (protocol) {
            VpnProtocol.TRUST_TUNNEL   -> "МАША"
            VpnProtocol.VLESS_REALITY  -> "ВАНЯ"
            VpnProtocol.TROJAN         -> "ТОЛЯ"
            VpnProtocol.CLOAK_OPENVPN  -> "ОЛЬГА"
            VpnProtocol.SSH_TUNNEL     -> "САША"
            VpnProtocol.AUTO           -> "АВТО"
        }
        // setWhen backdates the start: sessionSec 90 sets it to now minus 90000 ms, so the
        // chronometer shows 1:30 at once.
        val notif = NotificationCompat.Builder(context, CHANNEL_VPN)
            .setContentTitle("TALRARIO — Подключено")
            .setContentText("$proto · $serverName")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(mainIntent())
            .setOngoing(true)
            .setWhen(System.currentTimeMillis() - sessionSec * 1000)
            .setUsesChronometer(true)
            .build()
        // Repeated calls update one notification under ID_VPN_STATUS; only cancelVpnNotification
        // removes it.
        nm.notify(ID_VPN_STATUS, notif)
    }

    fun notifyDisconnected() {
        val notif = NotificationCompat.Builder(context, CHANNEL_VPN)
            .setContentTitle("TALRARIO — Отключено")
            .setContentText("VPN отключён")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(mainIntent())
            .setAutoCancel(true)
            .build()
        // This notification has its own ID, so it does not replace the ongoing status
        // notification.
        nm.notify(ID_DISCONNECTED, notif)
    }

    fun notifyTrafficWarning(state: TrafficState) {
        if (!shouldWarnTraffic(state)) return
        // Truncates toward zero: a percentUsed of 0.876 gives 87.
        val pct = (state.percentUsed * 100).toInt()
        // Remaining bytes are shown in whole mebibytes, rounded down: 5,000,000 bytes shows as 4.
        val notif = NotificationCompat.Builder(context, CHANNEL_TRAFFIC)
            .setContentTitle("Трафик: $pct% использовано")
            .setContentText("Осталось ${state.remainingBytes / 1_048_576} МБ")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(mainIntent())
            .setAutoCancel(true)
            .build()
        nm.notify(ID_TRAFFIC_WARN, notif)
    }

    fun notifyExpiryWarning(license: LicenseInfo) {
        if (!shouldWarnExpiry(license)) return
        val days = license.daysUntilExpiry
        val notif = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
            .setContentTitle("Подписка истекает через $days дн.")
            .setContentText("Продлите подписку для продолжения работы")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(mainIntent())
            .setAutoCancel(true)
            .build()
        nm.notify(ID_EXPIRY, notif)
    }

    fun cancelVpnNotification() = nm.cancel(ID_VPN_STATUS)
}
