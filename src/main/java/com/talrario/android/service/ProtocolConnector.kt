/*
 * Declares the contract each protocol engine implements: suspending connect and disconnect, a
 * degraded-state flow, and a local SOCKS5 port.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import kotlinx.coroutines.flow.Flow

/**
 * Общий контракт для движков подключения протоколов.
 */
interface ProtocolConnector {
    val isDegraded: Flow<Boolean>
    suspend fun connect(config: VpnConfig): Boolean
    suspend fun disconnect()
    fun getSocks5Port(): Int
}
