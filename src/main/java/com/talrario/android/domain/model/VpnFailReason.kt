package com.talrario.android.domain.model

/**
 * Each value is a category of connection failure. UNKNOWN covers errors that fit none of the
 * others.
 */
enum class VpnFailReason {
    TIMEOUT,               // VPN не поднялся за таймаут
    SERVER_UNREACHABLE,    // Сервер не отвечает
    AUTH_FAILED,           // Ошибка авторизации
    ALL_PROTOCOLS_FAILED,  // Все протоколы недоступны
    NETWORK_UNSTABLE,      // Нестабильная сеть
    NETWORK_UNAVAILABLE,   // Интернет недоступен с устройства
    UNKNOWN                // Непредвиденная ошибка
}
