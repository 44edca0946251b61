/*
 * Renders the settings screen. Back moves up the cabinet controller, while logout clears the
 * shared login flag and then moves up the separate main controller instead.
 */
package com.talrario.android.cabinet.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.talrario.android.cabinet.settings.SettingsScreen
import com.talrario.android.cabinet.util.CabinetLogger

internal class SettingsComposable(
    private val cabinetNavController: NavHostController,
    private val mainNavController: NavController,
    private val isLoggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            onBack = {
                CabinetLogger.d("NAV", "Settings back")
                cabinetNavController.navigateUp()
            },
            onLogout = {
                CabinetLogger.i("NAV", "Logout → resetting cabinet state")
                isLoggedIn.value = false
                mainNavController.navigateUp()
            },
        )
    }
}
