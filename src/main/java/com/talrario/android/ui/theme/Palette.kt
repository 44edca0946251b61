/*
 * Defines the dark and light AppPalette instances and extension functions that derive translucent
 * colors from a palette's isDark flag. The light palette builds its tints from InkBase, while the
 * dark one uses white or black. The helpers follow the same split, so callers can request an
 * alpha-based tint without checking the theme.
 */
package com.talrario.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Equals the opaque text color in LightPalette and is the source of its alpha tints, both in that
 * palette and in the helpers below.
 */
val InkBase = Color( 0xFF16202E )

/**
 * Arguments after isDark are positional, so their order must match the AppPalette constructor;
 * inserting or moving one value shifts every later color into the wrong slot.
 */
val DarkPalette = AppPalette(isDark = true,

        Color( 0xFF1A1A1A ),

        Color( 0xFF0F1419 ),

        Color( 0xFF111111 ),

        Color( 0xFF0D0D0D ),

        Color( 0xFF2A2A2A ),

        Color( 0xFF0F1419 ),

        Color( 0xFF0D0D0D ),

        Color( 0xFF0F1419 ),

        Color( 0xFFE5E7EB ),

        Color( 0xFFE6E6E6 ),

        Color( 0xFFFFFFFF ),

        Color( 0xFF9CA3AF ),

        Color( 0xFFB0B0B0 ),

        Color( 0xFFA0A0A0 ),

        Color( 0xFF6B7280 ),

        Color( 0xFF808080 ),

        Color( 0xFFAAAAAA ),

        Color( 0xFF000000 ),

        Color( 0xFF333333 ),

        Color( 0xFF00D97E ),

        Color( 0xFF00D97E ),

        Color( 0xFF00FF88 ),

        Color( 0xFF00B868 ),

        Color( 0xFFF59E0B ),

        Color( 0xFFEF4444 ),

        Color( 0xFF10B981 ),

        Color( 0xFF3B82F6 ),

        Color( 0xFFF5C842 ),

        Color( 0xFFEF6C00 ),

        Color.White.copy( alpha = 0.10f ),

        Color.White.copy( alpha = 0.15f ),

        Color.White.copy( alpha = 0.05f ),

        Color.White.copy( alpha = 0.10f ),

        Color( 0xFFB0B0B0 ),

        Color.White.copy( alpha = 0.05f ),

        Color.White.copy( alpha = 0.15f ),

        Color( 0xFFFFFFFF ),

        Color.Black.copy( alpha = 0.45f ),

        Color( 0xFF2A2A2A ),

        Color( 0xFF00D97E ),

        Color( 0x0D0F1419 ),

        false,

        true,

        listOf( Color( 0x44000000 ) ),

        Color.Transparent,

        Color( 0x55000000 ), )

/**
 * Entries line up one-for-one with DarkPalette's, and the two booleans near the end are swapped
 * relative to the dark palette.
 */
val LightPalette = AppPalette(isDark = false ,

        Color( 0xFFD2D7E0 ),

        Color( 0xFFD2D7E0 ),

        Color( 0xFFE3E6EC ),

        Color( 0xFFE3E6EC ),

        Color( 0xFFE9ECF2 ),

        Color( 0xFFD2D7E0 ),

        Color( 0xFFD2D7E0 ),

        Color( 0xFFD5DAE3 ),

        Color( 0xFF16202E ),

        Color( 0xFF16202E ),

        Color( 0xFF16202E ),

        Color( 0xFF4B5563 ),

        Color( 0xFF4B5563 ),

        Color( 0xFF4B5563 ),

        Color( 0xFF6B7280 ),

        Color( 0xFF6B7280 ),

        Color( 0xFF6B7280 ),

        Color( 0xFFFFFFFF ),

        Color( 0xFFC7CDD8 ),

        Color( 0xFF00A86E ),

        Color( 0xFF00794F ),

        Color( 0xFF00C47E ),

        Color( 0xFF00915F ),

        Color( 0xFFD97706 ),

        Color( 0xFFDC2626 ),

        Color( 0xFF16A34A ),

        Color( 0xFF2563EB ),

        Color( 0xFFD97706 ),

        Color( 0xFFC2410C ),

        InkBase.copy( alpha = 0.12f ),

        InkBase.copy( alpha = 0.16f ),

        InkBase.copy( alpha = 0.08f ),

        InkBase.copy( alpha = 0.22f ),

        Color( 0xFFFFFFFF ),

        InkBase.copy( alpha = 0.10f ),

        InkBase.copy( alpha = 0.22f ),

        Color( 0xFF16202E ),

        InkBase.copy( alpha = 0.10f ),

        InkBase.copy( alpha = 0.15f ),

        Color( 0x8C00965A ),

        Color( 0x0E000000 ),

        true,

        false,

        listOf( Color( 0xFFE0E5ED ), Color( 0xFFCCD4E0 ), Color( 0xFFD2D7E0 ) ),

        Color.White.copy( alpha = 0.48f ),

        Color.White.copy( alpha = 0.49f ), )

/**
 * Gives white in the dark theme and InkBase in the light one, at the given alpha; for example,
 * ink(0.5f) on dark is half-transparent white.
 */
fun AppPalette.ink( alpha: Float ): Color {
    return ( if ( isDark ) Color.White else InkBase ).copy( alpha = alpha )
}

// In the light theme weak tints darken with ink, stronger ones lighten with white.
fun AppPalette.cardTint( alpha: Float ): Color {
    return if ( isDark ) {
        Color.Black.copy( alpha = alpha )
    } else if ( alpha < 0.20f ){
        InkBase.copy( alpha = alpha )
    } else {
        // Alpha 0.20 maps to 0.40, and each unit above that adds 0.7. So 0.50 gives 0.40 + 0.30 *
        // 0.7 = 0.61, and at 1.0 the result reaches the 0.96 cap (0.40 + 0.80 * 0.7).
        val strength = ( 0.40f + (alpha - 0.20f ) * 0.7f ).coerceAtMost( 0.96f )
        Color.White.copy( alpha = strength )
    }
}

fun AppPalette.scrim( alpha: Float ): Color {
    // The light theme uses 70% of the requested alpha, capped at 0.60: 0.5 gives 0.35, while 0.9
    // gives 0.63 and is cut to 0.60.
    return if ( isDark ) Color.Black.copy( alpha = alpha )
    else Color.Black.copy( alpha = ( alpha *  0.7f ).coerceAtMost( 0.60f ) )
}

fun AppPalette.shadowTint( alpha: Float): Color {
    // Light shadows use InkBase at 45% of the alpha, so 0.40 becomes 0.18; dark shadows keep black
    // at the full alpha.
    return ( if ( isDark ) Color.Black else InkBase ).copy(
            alpha = if ( isDark ) alpha else alpha * 0.45f )
}

/**
 * Gives the same white in both themes; only the alpha varies.
 */
fun AppPalette.gloss( alpha: Float ): Color {
    return Color.White.copy( alpha = alpha )
}
