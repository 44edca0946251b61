package com.talrario.android.ui.screen

/**
 * Страна в селекторе: код, флаг, подпись для показа.
 *
 * `hasServer`: true — у страны есть хотя бы один VPN-сервер.
 */
data class DisplayCountry(
    val code: String,
    val flag: String,
    val label: String,
    val hasServer: Boolean = false
)
