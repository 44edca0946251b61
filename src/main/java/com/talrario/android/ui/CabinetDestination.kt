/*
 * Shows the cabinet web view with the stored access token and keeps that token current by
 * collecting the OAuth results that MainActivity exposes. A successful result replaces the token
 * passed to the screen and saves the full token set, so the screen recomposes with the new token
 * and the store holds it for later reads.
 */
package com.talrario.android.ui

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talrario.android.data.local.TokenStore
import com.talrario.android.ui.oauth.OAuthLauncher
import com.talrario.android.ui.screen.CabinetWebViewScreen

class CabinetDestination(
    private val nav: NavHostController,
    private val onLaunchOAuth: (String) -> Unit
) {

    @Composable
    operator fun invoke(
        thisComposable: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        val context = LocalContext.current
        val tokenStore = remember { TokenStore(context) }
        val activity = context as? ComponentActivity
        var cabinetToken by remember { mutableStateOf(tokenStore.getAccessToken()) }
        // результат OAuth из MainActivity обновляет токен кабинета и сохраняется
        LaunchedEffect(Unit) {
            // If the host is not MainActivity, or it has no result stream, the effect ends and the
            // stored token stays in use.
            val mainActivity = activity as? MainActivity ?: return@LaunchedEffect
            val oauthResult = mainActivity.oauthResult ?: return@LaunchedEffect
            // Collection lasts while this destination stays composed, and results other than
            // Success are ignored.
            oauthResult.collect { result ->
                if (result is OAuthLauncher.OAuthResult.Success) {
                    cabinetToken = result.accessToken
                    tokenStore.saveTokens(result.accessToken, result.refreshToken, result.expiresIn)
                }
            }
        }
        CabinetWebViewScreen(cabinetToken, { nav.popBackStack() }, onLaunchOAuth)
    }
}
