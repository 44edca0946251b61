/*
 * Holds the app-wide theme in Compose snapshot state, so composables that read it recompose when
 * it changes. The setters are private, so all changes go through update. update picks DarkPalette
 * or LightPalette via resolveIsDark. applyResolved and syncFrom feed update with new inputs.
 */
package com.talrario.android.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppTheme {

 /**
  * Starts dark, matching ThemeMode.DEFAULT and the initial systemInDarkTheme of true, so a first
  * applyResolved with those inputs keeps DarkPalette without calling update.
  */
 var palette: AppPalette by mutableStateOf ( DarkPalette ) ;  private set

    var mode: ThemeMode by mutableStateOf( ThemeMode.DEFAULT ) ;  private set

    var systemInDarkTheme: Boolean by mutableStateOf( true ) ;  private set

    val isDark: Boolean
        get() = palette.isDark

    fun update( mode: ThemeMode, systemInDarkTheme: Boolean ) {
        this.mode = mode
        this.systemInDarkTheme = systemInDarkTheme
        palette = if ( resolveIsDark( mode, systemInDarkTheme ) ) DarkPalette else LightPalette
    }

    // Recomputes the palette only when the mode or the system setting has changed.
    fun applyResolved( mode: ThemeMode, systemInDarkTheme: Boolean ): AppPalette {
        if ( this.mode != mode || this.systemInDarkTheme != systemInDarkTheme ) {
            update( mode, systemInDarkTheme )
        }
        return palette
    }

    fun syncFrom(context: Context) {
        update(ThemePrefs.read(context), ThemePrefs.systemInDarkTheme(context))
    }
}
