/*
 * Defines the two theme modes, their stored lowercase string form, and how a mode resolves to dark
 * or light.
 */
package com.talrario.android.ui.theme

enum class ThemeMode {
    DARK, LIGHT ;

    companion object {
        const val PREFS_FILE = "app_settings"
        const val PREFS_KEY = "theme_mode"
        val DEFAULT: ThemeMode = DARK

        /**
         * Trims and uppercases before matching names, so " light " loads as LIGHT; null or
         * unmatched text falls back to DEFAULT, which is DARK.
         */
        fun fromPref( value: String? ): ThemeMode =
                values().firstOrNull { it.name == value?.trim()?.uppercase() } ?: DEFAULT
    }

    fun prefValue(): String = name.lowercase()
}

fun resolveIsDark( mode: ThemeMode, systemInDarkTheme: Boolean = false): Boolean = when ( mode ) {
        ThemeMode.DARK  -> true
        ThemeMode.LIGHT -> false
    }

fun resolveThemeValue( mode: ThemeMode, systemInDarkTheme: Boolean = false ): String =  if ( resolveIsDark ( mode, systemInDarkTheme ) )
        "dark"
    else
        "light"
