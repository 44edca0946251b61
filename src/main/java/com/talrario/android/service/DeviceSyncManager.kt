/*
 * Registers the device with an activation code, then checks once a minute, while the VPN is
 * connected, whether the server has disabled it; if so, it sends a disconnect action to
 * VpnForegroundService. Registration and status checks send the same device id, which is read from
 * preferences or created once and stored. Polling runs in a private IO scope; startPolling
 * replaces any running loop and stopPolling cancels it.
 */
package com.talrario.android.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.talrario.android.data.api.DeviceRegisterRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

@Singleton
class DeviceSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: TalrarioApi
) {
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the whole scope, so a later
     * startPolling can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null

    companion object {
        private const val PREFS = "device_prefs"
        private const val KEY_DEVICE_ID = "device_id"
        const val DEVICE_TYPE = "android"
        const val POLL_INTERVAL_MS = 60_000L
    }

    /**
     * Регистрация устройства по коду активации.
     */
    suspend fun registerDevice(activationCode: String): Result<Unit> {
        // This call sits outside the try, so an exception while reading the id is thrown to the
        // caller instead of being returned as a failure.
        val deviceId = getOrCreateDeviceId()
        return try {
            val response = api.registerDevice(
                DeviceRegisterRequest(
                    activationCode = activationCode,
                    deviceId = deviceId,
                    deviceName = Build.MODEL,
                    deviceType = DEVICE_TYPE,
                    osVersion = Build.VERSION.RELEASE,
                    appVersion = "1.0.156"
                )
            )
            // A rejected response with no error text becomes a failure with the message
            // "Registration failed".
            if (response.success) Result.success(Unit) else Result.failure(Exception(response.error ?: "Registration failed"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Начать периодический опрос статуса устройства (каждые 60 сек, только при VPN-подключении).
     */
    fun startPolling(activationCode: String) {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // The first check runs right after the VPN connects, and the delay comes only
                // after a check. While disconnected, the loop suspends on the state flow instead
                // of spinning, then re-evaluates.
                if (VpnForegroundService.globalVpnState.value is VpnState.Connected) {
                    checkDeviceStatus(activationCode)
                    delay(POLL_INTERVAL_MS)
                } else {
                    // Ждём пока появится VPN-подключение
                    VpnForegroundService.globalVpnState.first { it is VpnState.Connected }
                }
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
    }

    private suspend fun checkDeviceStatus(activationCode: String) {
        try {
            val deviceId = getOrCreateDeviceId()
            val response = api.checkDevice(activationCode, deviceId)
            // The VPN is disconnected only when the response succeeds and reports "disabled"; any
            // other status, missing data or failed response changes nothing.
            if (response.success && response.data?.status == "disabled") {
                // Устройство отключено — рвём VPN
                val intent = Intent(context, VpnForegroundService::class.java).apply {
                    action = "com.talrario.android.ACTION_DISCONNECT"
                }
                context.startService(intent)
            }
        } catch (_: Exception) {
            // Ошибки игнорируем, повторим через 60 сек
        }
    }

    private fun getOrCreateDeviceId(): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id always wins, so the id stays stable across calls once the first call has
        // saved it.
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            // Используем Android ID, иначе случайный UUID
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: UUID.randomUUID().toString()
            // apply() writes asynchronously, but the value is returned at once, so the caller does
            // not wait for the write.
            prefs.edit().putString(KEY_DEVICE_ID, androidId).apply()
            androidId
        }
    }
}
