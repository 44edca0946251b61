package com.talrario.android.service

/** Marks the double VPN manager as disconnected without awaiting anything. */
internal fun VpnForegroundService.forceDoubleVpnDisconnect() {
    // This is non-suspending, so it can be called from paths outside a coroutine.
    doubleVpnManager.forceDisconnected()
}
