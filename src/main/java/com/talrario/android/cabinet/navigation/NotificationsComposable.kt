/*
 * Renders the notifications screen as the body of a navigation destination, ignoring the animation
 * scope and back stack entry it is given.
 */
package com.talrario.android.cabinet.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talrario.android.cabinet.notifications.NotificationsScreen

internal class NotificationsComposable(
    private val cabinetNavController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Back pops one entry off the cabinet controller's own stack.
        NotificationsScreen(onBack = { cabinetNavController.navigateUp() })
    }
}
