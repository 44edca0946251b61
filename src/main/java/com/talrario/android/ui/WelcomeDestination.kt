/*
 * Shows the welcome screen with two exits, one to main and one to plans. Each exit first stores
 * welcome_shown as true and then navigates with welcome popped, so Back does not return here.
 */
package com.talrario.android.ui

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talrario.android.ui.screen.WelcomeScreen

class WelcomeDestination(
    private val prefs: SharedPreferences,
    private val controller: NavHostController
) {

    @Composable
    operator fun invoke(
        thisComposable: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        WelcomeScreen(
            {
                // apply writes asynchronously, so navigation does not wait for the flag to reach
                // disk.
                prefs.edit().putBoolean("welcome_shown", true).apply()
                controller.navigate("main") {
                    popUpTo("welcome") { inclusive = true }
                }
            },
            {
                prefs.edit().putBoolean("welcome_shown", true).apply()
                controller.navigate("plans") {
                    popUpTo("welcome") { inclusive = true }
                }
            }
        )
    }
}
