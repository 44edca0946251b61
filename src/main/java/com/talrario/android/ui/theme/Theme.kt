/*
 * Wraps content in the app theme. TalraRioTheme resolves the palette through
 * AppTheme.applyResolved using the current system dark setting and provides it through
 * LocalAppColors. It then picks one of two Material color schemes by the palette's isDark. The
 * dark scheme comes from the constants here, and the light one reads its colors directly from
 * LightPalette.
 */
package com.talrario.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

val Background = Color( 0xFF1A1A1A )
val Surface = Color( 0xFF111111 )
val Accent = Color( 0xFF00D97E )
val DarkGreen = Color( 0xFF00D97E )
val OnAccent = Color( 0xFF000000 )
val TextPrimary = Color( 0xFFE5E7EB )
val TextSecond = Color( 0xFF9CA3AF )
val Error = Color( 0xFFEF4444 )

private val DarkColors = darkColorScheme(primary = Accent,
        onPrimary = OnAccent,
        background = Background,
        onBackground = TextPrimary,
        surface = Surface,
        onSurface = TextPrimary,
         error = Error )

private val LightColors = lightColorScheme(primary = LightPalette.accent,
        onPrimary = LightPalette.textOnAccent,
        background = LightPalette.background,
        onBackground = LightPalette.textPrimary,
        surface = LightPalette.surface,
        onSurface = LightPalette.textPrimary,
         error = LightPalette.danger )

/**
 * mode defaults to the stored AppTheme.mode, so without an argument only a change in the system
 * setting can trigger update. Because isSystemInDarkTheme is read during composition, a
 * configuration change reruns this path.
 */
@Composable
fun TalraRioTheme( mode: ThemeMode = AppTheme.mode, content: @Composable () -> Unit ){
    val palette = AppTheme. applyResolved( mode, isSystemInDarkTheme() )
    CompositionLocalProvider( LocalAppColors provides palette ) {
        MaterialTheme(
                colorScheme = if ( palette.isDark ) DarkColors else LightColors,
                content = content ) }
}
