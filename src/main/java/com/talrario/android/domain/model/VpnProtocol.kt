/*
 * Lists the tunnel protocols plus AUTO, a value that names no specific protocol.
 */
package com.talrario.android.domain.model

// ── Протоколы ─────────────────────────────────────────────────────────────
enum class VpnProtocol {
    VLESS_REALITY,
    TROJAN,
    CLOAK_OPENVPN,
    SSH_TUNNEL,
    TRUST_TUNNEL,
    AUTO
}
