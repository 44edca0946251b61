/*
 * Reads and writes the theme mode in private shared preferences and reports the system night
 * setting. It combines both to decide darkness outside Compose, for example when choosing a window
 * background color. write saves through apply, which commits asynchronously.
 */
package com.talrario.android.ui.theme

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources

object ThemePrefs {
    fun prefs( context: Context): SharedPreferences =
            context.getSharedPreferences( ThemeMode.PREFS_FILE, Context.MODE_PRIVATE)

    fun read( context: Context): ThemeMode {
        return ThemeMode.fromPref(prefs(context).getString(ThemeMode.PREFS_KEY, null ) ) }

    fun write( context: Context, mode: ThemeMode ) {
        prefs(context).edit().putString(ThemeMode.PREFS_KEY, mode.prefValue() ).apply() }

    /**
     * Masks uiMode to its night bits, so only an explicit night-yes value counts as dark; night-no
     * and undefined both return false.
     */
    fun systemInDarkTheme( resources: Resources ): Boolean =
        ( resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES

    fun systemInDarkTheme( context: Context ): Boolean = systemInDarkTheme( context.resources )

    fun isDarkNow(context: Context ): Boolean = resolveIsDark( read( context ), systemInDarkTheme( context ) )

    /**
     * Returns a packed ARGB Int equal to the first color passed to DarkPalette or LightPalette,
     * chosen by the stored mode.
     */
    fun windowBackgroundColor( context: Context ): Int =
            if ( isDarkNow( context ) ) 0xFF1A1A1A .toInt()
            else
            0xFFD2D7E0.toInt()
}
