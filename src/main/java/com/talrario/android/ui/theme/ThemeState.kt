package com.talrario.android.ui.theme

import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * CompositionLocal, через который экраны читают текущую палитру.
 * По умолчанию — `DarkPalette`.
 */
val LocalAppColors = staticCompositionLocalOf { DarkPalette }

/**
 * Подписывается на изменения `theme_mode` в SharedPreferences
 * и обновляет [AppTheme] при каждом изменении режима или системной темы.
 * Возвращает текущий ThemeMode.
 */
@Composable
fun rememberThemeMode(): ThemeMode {
    val ctx = LocalContext.current
    val systemIsDark = isSystemInDarkTheme()
    // Синхронно читаем SP в первой композиции, чтобы сразу получить
    // выбранный пользователем режим.
    var mode by remember(ctx) { mutableStateOf(ThemePrefs.read(ctx)) }
    // Keyed on ctx, like the remembered mode, so a new context drops the old listener and
    // subscribes to its own prefs.
    DisposableEffect(ctx) {
        val p = ThemePrefs.prefs(ctx)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
            when (key) {
                // null приходит при очистке prefs — перечитываем режим
                null, "theme_mode" -> mode = ThemeMode.fromPref(sp.getString("theme_mode", null))
            }
        }
        p.registerOnSharedPreferenceChangeListener(listener)
        // Without unregistering, the listener would keep writing into the state of a composition
        // that has already left.
        onDispose { p.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Синхронизируем AppTheme при изменении mode или системной темы
    LaunchedEffect(mode, systemIsDark) { AppTheme.update(mode, systemIsDark) }
    // AppTheme follows only after this composition commits, so it briefly lags a changed return
    // value.
    return mode
}

/**
 * Настройка «Визуальные эффекты» (`effects_enabled`, по умолчанию включена) из тех же
 * SharedPreferences; следит за её изменением, как [rememberThemeMode].
 */
@Composable
fun rememberEffectsEnabled(): Boolean {
    val ctx = LocalContext.current
    var enabled by remember(ctx) { mutableStateOf(ThemePrefs.prefs(ctx).getBoolean("effects_enabled", true)) }
    DisposableEffect(ctx) {
        val p = ThemePrefs.prefs(ctx)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
            if (key == null || key == "effects_enabled") enabled = sp.getBoolean("effects_enabled", true)
        }
        p.registerOnSharedPreferenceChangeListener(listener)
        onDispose { p.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return enabled
}
