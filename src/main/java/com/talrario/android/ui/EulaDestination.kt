/*
 * Shows the licence agreement. Accepting it records acceptance, notifies the host and opens the
 * real start route with eula removed from the stack. Declining finishes every activity in the
 * task.
 */
package com.talrario.android.ui

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talrario.android.ui.eula.EulaPrefs
import com.talrario.android.ui.eula.EulaScreen

class EulaDestination(
    private val context: Context,
    private val onEulaAccepted: () -> Unit,
    private val controller: NavHostController,
    private val realStart: String
) {

    @Composable
    operator fun invoke(
        thisComposable: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        EulaScreen(
            {
                // Acceptance is stored before leaving, and the nav host reads it when choosing its
                // start route.
                EulaPrefs.accept(context)
                onEulaAccepted()
                controller.navigate(realStart) {
                    // экран соглашения убирается из стека
                    popUpTo("eula") { inclusive = true }
                }
            },
            {
                (context as? Activity)?.finishAffinity()
            }
        )
    }
}
