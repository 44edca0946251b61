/*
 * Receives each TrafficState, logs it, asks NotificationController whether to post a traffic
 * warning, and, once the limit is exceeded while the service is Connected, tears the connection
 * down through the service's own fields and methods.
 */
package com.talrario.android.service

import android.util.Log
import com.talrario.android.R
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects traffic state updates for [VpnForegroundService].
 *
 * Warns via the [NotificationController] when needed and performs
 * an automatic disconnect when the traffic limit is exceeded.
 */
class TrafficStateCollector(
    private val service: VpnForegroundService,
) : FlowCollector<TrafficState> {

    override suspend fun emit(value: TrafficState) {
        val state = value
        Log.d(
            "VpnForegroundService",
            "TrafficState: used=${state.usedBytes}, limit=${state.limitBytes}, " +
                "exceeded=${state.isLimitExceeded}, premium=${state.isPremium}",
        )

        if (NotificationController.shouldWarnTraffic(state)) {
            service.notificationController.notifyTrafficWarning(state)
        }

        // Because of the Connected check, a limit-exceeded state that arrives while the service is
        // already disconnecting or disconnected does not trigger a second teardown.
        if (state.isLimitExceeded && service._state.value is VpnState.Connected) {
            service.logF("Traffic limit exceeded — disconnecting VPN")
            service.connectRequested = false
            service.persistConnectRequested(false)
            // A failing disconnectAll is only logged, so the state still becomes Disconnected and
            // the notification is still updated.
            try {
                service.disconnectAll()
            } catch (e: Exception) {
                service.logE("Traffic limit: disconnectAll error: ${e.message}")
            }
            service._state.value = VpnState.Disconnected
            service.updateNotification(service.getString(R.string.notif_traffic_limit), iconActive = true)
            // Активируем bypass-соединения после автоматического отключения
            if (service.isMessengerBypassAutoEnabled()) {
                // The bypass work runs in an IO coroutine on the service scope, so emit returns
                // without waiting for it.
                service.scope.launch(Dispatchers.IO) { service.runMessengerBypassAuto() }
            }
        }
    }
}
