package com.talrario.android.service

import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import kotlin.collections.emptyList

/**
 * Резолв серверов для протокола; для явно выбранной страны применяет
 * политику страны.
 */
private suspend fun VpnForegroundService.resolveServersForProtocol(
    protocol: VpnProtocol,
    region: UserRegion,
    serverCode: String,
): List<VpnConfig> {
    // While the tunnel is poisoned, only TRUST_TUNNEL and AUTO still resolve servers; others get
    // an empty list.
    if (
        HevSocks5Tunnel.isPoisoned() &&
        protocol != VpnProtocol.TRUST_TUNNEL &&
        protocol != VpnProtocol.AUTO
    ) return emptyList()
    val servers = dynamicServerResolver.getServers(
        protocol = protocol,
        region = region,
        serverCode = serverCode,
        strictProtocol = serverCode != "auto",
    )
    return if (serverCode != "auto") {
        applyExplicitCountryPolicy(protocol, serverCode, servers)
    } else {
        servers
    }
}
