/*
 * Adapts SshTunnelEngine to ProtocolConnector: connect turns the engine's Result into a Boolean,
 * and disconnect forces the engine's disconnected state.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class SshConnectorAdapter(
    private val engine: SshTunnelEngine
) : ProtocolConnector {

    override val isDegraded: Flow<Boolean> = MutableStateFlow(false)
    /**
     * Fixed port, independent of the config passed to connect.
     */
    override fun getSocks5Port(): Int = 10808

    override suspend fun connect(config: VpnConfig): Boolean =
        engine.connect(config).isSuccess

    override suspend fun disconnect() {
        engine.forceDisconnected()
    }
}
