package com.talrario.android.ui.viewmodel

import android.util.Log
import com.talrario.android.domain.model.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Переподключение после смены сервера.
 */
internal class ReconnectForServerChange(
    private val isConnected: Boolean,
    private val viewModel: MainViewModel,
    private val previousConnected: VpnState.Connected?,
) {
    /**
     * Runs one of three paths: a seamless switch while connected, a direct connect when VPN
     * consent is already granted, or a short pause when consent is still needed.
     */
    suspend operator fun invoke() {
            val protocol = withContext(Dispatchers.IO) { viewModel.protocolToUse() }
            if (isConnected) {
                viewModel._isProcessing.value = true  // блокируем кнопку на время переключения
                // VPN уже активен — отправляем только ACTION_CONNECT.
                try {
                    // If this throws, the optimistic state is cleared early, but the finally block
                    // still waits for Connected or Error before releasing the button.
                    withContext(Dispatchers.IO) { viewModel.seamlessSwitch(protocol) }
                    Log.i("MainViewModel", "reconnectForServerChange: sent ACTION_CONNECT for seamless switch (protocol=$protocol)")
                } catch (e: Exception) {
                    Log.e("MainViewModel", "reconnectForServerChange error: ${e.message}", e)
                    viewModel._optimisticState.value = null
                } finally {
                    // Ждём Connected для нового сервера (или Error), не дольше 90 с.
                    // Сравниваем serverName + protocol + sessionStartMs:
                    // только новые данные гарантируют что это не старое состояние Connected.
                    var waitedMs = 0
                    // The loop counts sleep time rather than wall time, so the real wait can run
                    // somewhat over 90 seconds.
                    while (waitedMs < 90_000) {
                        val s = viewModel.vpnState.value
                        // A Connected state counts only if it differs from the previous one in
                        // server, protocol or session start, so the state left over from before
                        // the switch cannot end the wait early. If there was no previous state,
                        // any Connected ends the wait.
                        if (s is VpnState.Connected
                            && (previousConnected == null
                                || s.serverName != previousConnected.serverName
                                || s.protocol != previousConnected.protocol
                                || s.sessionStartMs != previousConnected.sessionStartMs)
                        ) break
                        if (s is VpnState.Error) break
                        delay(100)
                        waitedMs += 100
                    }
                    viewModel._isProcessing.value = false
                    viewModel._optimisticState.value = null
                }
            } else {
                // VPN не активен — проверяем consent.
                val needConsent = withContext(Dispatchers.IO) { viewModel.consentNeeded() }
                if (!needConsent) {
                    viewModel._isProcessing.value = true  // блокируем кнопку пока connect выполняется
                    // VPN разрешён системой — стартуем сразу на новом сервере.
                    try {
                        withContext(Dispatchers.IO) { viewModel.connectVpn(protocol) }
                        Log.i("MainViewModel", "reconnectForServerChange: VPN was off — sent ACTION_CONNECT (protocol=$protocol)")
                        // Ждём Connected или Error, не дольше 90 с.
                        val deadline = System.currentTimeMillis() + 90_000L
                        // This loop uses the wall clock, unlike the switch path, so the 90-second
                        // limit holds even with slow polling.
                        while (System.currentTimeMillis() < deadline) {
                            val s = viewModel.vpnState.value
                            if (s is VpnState.Connected || s is VpnState.Error) break
                            delay(200)
                        }
                    } catch (e: Exception) {
                        Log.e("MainViewModel", "reconnectForServerChange (auto-connect) error: ${e.message}", e)
                    } finally {
                        // This always runs, so the button is unlocked even when connectVpn throws.
                        viewModel._optimisticState.value = null
                        viewModel._isProcessing.value = false
                    }
                } else {
                    // VPN не разрешён системой — ждём ручного подключения.
                    Log.i("MainViewModel", "reconnectForServerChange: VPN consent not granted — server saved, awaiting manual connect")
                    // The pause keeps the optimistic state visible briefly before it is cleared,
                    // since no connection will start without consent.
                    delay(800)
                    viewModel._optimisticState.value = null
                }
            }
    }
}
