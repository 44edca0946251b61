/*
 * Builds the app's navigation graph inside the theme. The start route is eula until acceptance is
 * recorded and main after that, and each route hands off to a destination class that receives the
 * controller and callbacks it needs. At launch a full-screen box in the theme background colour
 * covers the graph, fades out over 600 ms and then leaves composition. The TV focus state reaches
 * every destination through a composition local.
 */
package com.talrario.android.ui

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.eula.EulaPrefs
import com.talrario.android.ui.theme.TalraRioTheme
import com.talrario.android.ui.theme.rememberThemeMode
import com.talrario.android.ui.tv.LocalTvFocusState
import com.talrario.android.ui.tv.TvFocusState

/**
 * Compose-граф приложения.
 *
 * Маршруты:
 * - `eula`      – первый запуск, принять условия / выйти
 * - `welcome`   – приветственный экран
 * - `main`      – главный экран
 * - `plans`     – экран авторизации
 * - `cabinet`   – WebView-кабинет
 */
@Composable
fun TalraRioNavHost(
    onRequestVpnPermission: (VpnProtocol) -> Unit = {},
    onLaunchOAuth: (String) -> Unit = {},
    onEulaAccepted: () -> Unit = {}
) {
    TalraRioTheme(mode = rememberThemeMode()) {
        val nav = rememberNavController()
        val context = LocalContext.current
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // This is read once and remembered, so accepting the EULA later in this composition does
        // not change the start destination; the eula route navigates onward by itself.
        val eulaAccepted = remember { EulaPrefs.isAccepted(context) }
        val realStart = "main"
        val startDestination = if (eulaAccepted) realStart else "eula"

        var showSplash by remember { mutableStateOf(true) }
        var startFade by remember { mutableStateOf(false) }
        // Alpha starts at 1. Setting startFade animates it to 0, and the finished listener then
        // removes the overlay.
        val splashAlpha by animateFloatAsState(
            targetValue = if (startFade) 0f else 1f,
            animationSpec = tween(600),
            label = "splashFade",
            // после затухания заставка убирается совсем
            finishedListener = { showSplash = false }
        )
        val splashEnabled = true
        // Runs on the first composition and sets startFade, so the fade begins right after launch.
        LaunchedEffect(Unit) {
            if (splashEnabled) startFade = true
        }

        // Remembered so that one focus state survives recomposition and is shared by all routes.
        val tvFocusState = remember {
            TvFocusState()
        }
        CompositionLocalProvider(
            LocalTvFocusState provides tvFocusState
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Destination objects are created anew each time their route composes, and they
                // hold only the references passed in here.
                NavHost(navController = nav, startDestination = startDestination) {
                    composable("eula") {
                        EulaDestination(context, onEulaAccepted, nav, realStart)(this, it)
                    }
                    composable("welcome") {
                        WelcomeDestination(prefs, nav)(this, it)
                    }
                    composable("main") {
                        MainDestination(onRequestVpnPermission, nav)(this, it)
                    }
                    composable("plans") {
                        AuthDestination(nav)(this, it)
                    }
                    composable("cabinet") {
                        CabinetDestination(nav, onLaunchOAuth)(this, it)
                    }
                }
                // Drawn after NavHost, so it sits on top of the graph until it is removed.
                if (showSplash) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(splashAlpha)
                            .background(MaterialTheme.colorScheme.background)
                    )
                }
            }
        }
    }
}
