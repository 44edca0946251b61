package com.talrario.android.service

import com.talrario.android.R

/** Показывает нотификацию переподключения. */
private fun VpnForegroundService.showReconnectingForeground() {
    // Uses the same notification id 1001, so it replaces the current foreground notification.
    startForeground(1001, buildNotification(getString(R.string.reconnecting)))
}
