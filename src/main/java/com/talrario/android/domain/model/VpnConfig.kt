package com.talrario.android.domain.model

/**
 * Полная конфигурация VPN соединения
 */
data class VpnConfig(
    // Основные параметры подключения
    val serverHost: String,
    val serverPort: Int = 443,
    val protocol: VpnProtocol,

    // Общие параметры
    val password: String? = null,
    val uuid: String? = null,
    val sni: String? = null,
    val realityPublicKey: String? = null,
    val realityShortId: String? = null,
    val serverName: String = serverHost,

    // OpenVPN сертификаты
    val ovpnCa: String? = null,
    val ovpnCert: String? = null,
    val ovpnKey: String? = null,
    val ovpnTlsAuth: String? = null,

    // CloakVPN специфичные параметры
    val cloakPublicKey: String? = null,
    val cloakUid: String? = null,
    val cloakServerName: String? = null,

    // Общие настройки маршрутизации
    val allTrafficMode: Boolean = false,
    val chainProxy: Boolean = false,
    val dnsRelay: Boolean = false,

    // Параметры для bridge транспортов
    val wsPath: String? = null,          // WS/HTTPUpgrade path
    val transport: String? = null,
    val allowInsecure: Boolean = true,

    // CDN Fronting
    val wsHost: String? = null,           // WS Host header override
    val frontingDomain: String? = null,     // CDN domain for SNI fronting
    val tlsFragment: Boolean = false,       // DPI bypass: TLS fragmentation
    val fallbackIPs: List<String>? = null,  // CDN fallback IPs

    // SSH транспорт
    val sshUsername: String? = null,      // SSH пользователь
    val sshPrivateKey: String? = null,    // SSH private key

    // TrustTunnel
    val ttUsername: String? = null,
    val ttPassword: String? = null,
    val ttHostname: String? = null,
    val ttSkipVerify: Boolean = true,
    val ttUpstreamProtocol: String = "http2",
    val ttAntiDpi: Boolean = true             // anti-DPI toggle
)
