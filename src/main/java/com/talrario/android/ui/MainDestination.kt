/*
 * Hosts the main screen and wires its actions to the plans and cabinet routes, passing VPN
 * permission requests on to the caller. Once the screen appears, it waits and then warms up the
 * cabinet with the stored access token.
 */
package com.talrario.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talrario.android.data.local.TokenStore
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.screen.CabinetPreloader
import com.talrario.android.ui.screen.MainScreen
import kotlinx.coroutines.delay

class MainDestination(
    private val onRequestVpnPermission: (VpnProtocol) -> Unit,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        thisComposable: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        val context = LocalContext.current
        val tokenStore = remember { TokenStore(context) }
        // кабинет прогревается в фоне с задержкой после показа главного экрана
        LaunchedEffect(Unit) {
            // The 2000 ms wait starts each time main enters composition, and leaving main before
            // it ends cancels the warm-up.
            delay(2000L)
            CabinetPreloader.warmUp(context, tokenStore.getAccessToken())
        }
        MainScreen(
            onRequestVpnPermission,
            { nav.navigate("plans") },
            { nav.navigate("cabinet") }
        )
    }
}
