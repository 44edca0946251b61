/*
 * Suspending wrapper that only delegates to startMessengerBypass on the service.
 */
package com.talrario.android.service

/**
 * Запуск Messenger Bypass.
 */
internal suspend fun VpnForegroundService.startMessengerBypassTask() {
    startMessengerBypass()
}
