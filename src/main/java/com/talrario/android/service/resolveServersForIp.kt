package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import kotlin.collections.emptyList

/**
 * Резолвит все доступные конфиги для конкретного IP и протокола.
 */
private suspend fun VpnForegroundService.resolveServersForIp(
    protocol: VpnProtocol,
    serverIp: String,
): List<VpnConfig> {
    // While the tunnel is poisoned, only TRUST_TUNNEL resolves; AUTO also yields an empty list
    // here.
    if (HevSocks5Tunnel.isPoisoned() && protocol != VpnProtocol.TRUST_TUNNEL) return emptyList()
    return dynamicServerResolver.getServersForIp(protocol, serverIp)
}
