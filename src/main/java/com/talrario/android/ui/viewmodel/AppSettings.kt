/*
 * Holds the app's settings as one immutable value. Every field has a default, so AppSettings()
 * gives a full default set and copy(...) changes single fields.
 */
package com.talrario.android.ui.viewmodel

import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.theme.ThemeMode

/**
 * By default, protocol is AUTO, split tunneling and effects are on, and always-on, kill switch,
 * auto-connect, messenger bypass and forced landscape are off.
 */
data class AppSettings(
    val selectedProtocol: VpnProtocol = VpnProtocol.AUTO,
    val splitTunnelingEnabled: Boolean = true,
    val alwaysOnEnabled: Boolean = false,
    val killSwitchEnabled: Boolean = false,
    val autoConnectEnabled: Boolean = false,
    val messengerBypassAutoEnabled: Boolean = false,
    val language: String = "ru",
    val bgMode: String = "matrix",
    val selectedServer: String = "auto",
    /**
     * Принудительная альбомная ориентация приложения.
     */
    val forceLandscape: Boolean = false,
    /**
     * Включены ли визуальные эффекты. По умолчанию `true`.
     */
    val effectsEnabled: Boolean = true,
    /**
     * Пресет цветовой палитры.
     */
    val themeMode: ThemeMode = ThemeMode.DEFAULT
)
