/*
 * Sends the chosen theme to the account profile when a non-blank access token is stored, then
 * marks it synced in local prefs on success.
 */
package com.talrario.android.ui.viewmodel

import android.util.Log
import com.talrario.android.data.api.UpdateProfileRequest
import com.talrario.android.data.local.TokenStore
import com.talrario.android.ui.theme.ThemeMode
import com.talrario.android.ui.theme.ThemePrefs
import com.talrario.android.ui.theme.resolveThemeValue

/**
 * Синхронизирует выбранную тему с аккаунтом.
 * Если пользователь не вошёл в аккаунт, ничего не делает.
 * При неудаче тема остаётся сохранённой только локально.
 */
internal suspend fun pushThemeToAccount(
    mode: ThemeMode,
    model: SettingsViewModel,
) {
    // A throwing token read counts as logged out.
    val loggedIn = runCatching {
        TokenStore(model.context).getAccessToken().let { !it.isNullOrBlank() }
    }.getOrDefault(false)
    if (!loggedIn) return

    val value = resolveThemeValue(mode, ThemePrefs.systemInDarkTheme(model.context))
    // Exceptions become null, reaching the same warning as an unsuccessful response.
    val response = runCatching {
        model.api.updateProfile(UpdateProfileRequest(theme = value))
    }.getOrNull()

    if (response?.success == true) {
        // Stores the mode's pref value, not the resolved value that was sent.
        model.prefs.edit().putString("theme_synced", mode.prefValue()).apply()
    } else {
        Log.w("SettingsViewModel", "theme: could not push $value to the account (kept locally)")
    }
}
