/*
 * Navigation destination that renders PlansScreen inside an animated content scope; the back-stack
 * entry argument is not read.
 */
package com.talrario.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.talrario.android.ui.screen.PlansScreen

@Composable
fun AnimatedContentScope.PlansNavEntry(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    PlansScreen()
}
