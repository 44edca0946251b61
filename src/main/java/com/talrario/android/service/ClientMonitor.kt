package com.talrario.android.service

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Монитор клиентов точки доступа: читает ARP-таблицу ядра и публикует список подключённых
 * устройств.
 */
class ClientMonitor {

    private val _clients = MutableStateFlow<List<TetheredClient>>(emptyList())
    val clientsFlow: StateFlow<List<TetheredClient>> = _clients.asStateFlow()

    val connectedClients: List<TetheredClient> get() = _clients.value

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun startMonitoring() {
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                _clients.value = readArp(_clients.value)
                delay(5_000)
            }
        }
    }

    fun stopMonitoring() {
        job?.cancel()
        job = null
        _clients.value = emptyList()
    }

    // /proc/net/arp: "IP address  HW type  Flags  HW address  Mask  Device"; flags 0x0 = incomplete.
    private fun readArp(previous: List<TetheredClient>): List<TetheredClient> {
        val lines = try { File("/proc/net/arp").readLines().drop(1) } catch (e: Exception) { return previous }
        return lines.mapNotNull { line ->
            val cols = line.trim().split(Regex("\\s+"))
            if (cols.size < 6 || cols[2] == "0x0") return@mapNotNull null
            previous.find { it.ip == cols[0] && it.mac == cols[3] } ?: TetheredClient(ip = cols[0], mac = cols[3])
        }
    }
}
