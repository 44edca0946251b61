/*
 * Renders the payment history screen as the body of a navigation destination. Its back and top-up
 * actions are both routed through the cabinet controller.
 */
package com.talrario.android.cabinet.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talrario.android.cabinet.payments.PaymentHistoryScreen

internal class PaymentsComposable(
    private val cabinetNavController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PaymentHistoryScreen(
            onBack = { cabinetNavController.navigateUp() },
            onGoToTopUp = { cabinetNavController.navigate(CabinetDestination.Payments.route) },
        )
    }
}
