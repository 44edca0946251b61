/*
 * Renders the auth screen for the plans route, giving it a callback that pops the back stack so
 * leaving returns to the previous destination.
 */
package com.talrario.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talrario.android.ui.screen.AuthScreen

class AuthDestination(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        thisComposable: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        AuthScreen({ nav.popBackStack() })
    }
}
