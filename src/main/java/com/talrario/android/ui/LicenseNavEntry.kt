/*
 * Navigation destination that renders LicenseScreen inside an animated content scope; the
 * back-stack entry argument is not read.
 */
package com.talrario.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.talrario.android.ui.screen.LicenseScreen

@Composable
fun AnimatedContentScope.LicenseNavEntry(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    LicenseScreen()
}
