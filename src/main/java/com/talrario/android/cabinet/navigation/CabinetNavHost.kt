/*
 * Hosts the cabinet section as its own nested navigation graph inside one route of the app's main
 * graph. CabinetNavHost reads the login state once from TokenStore into a remembered MutableState.
 * It hands that same state object to AuthScreen and SettingsScreen, so their writes recompose the
 * host. That state decides whether the notifications view model exists, whether the bottom bar
 * shows, and whether the first frame redirects from Auth to Overview. CabinetBottomNavigation only
 * reports taps through onNavigate, while cabinetGraph registers the whole host under the "cabinet"
 * route.
 */
package com.talrario.android.cabinet.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.talrario.android.cabinet.notifications.NotificationsViewModel
import com.talrario.android.cabinet.util.CabinetLogger
import com.talrario.android.data.local.TokenStore
import com.talrario.android.ui.theme.DarkGreen
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * mainNavController is handed only to the Auth and Settings screens, while every other screen gets
 * the local cabinet controller. Callers that omit onLaunchOAuth get an empty lambda, so
 * AuthScreen's launch call then does nothing.
 */
@Composable
fun CabinetNavHost(
    mainNavController: NavController,
    tokenStore: TokenStore,
    onLaunchOAuth: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // This controller is separate from mainNavController, and its back stack only ever holds the
    // cabinet routes declared in the NavHost below.
    val navController = rememberNavController()
    // Reading the back stack as state recomposes this body on every navigation, so currentRoute,
    // the bar's visibility and the selected item follow the visible screen; the route is null
    // before the graph has an entry.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // Track auth state to show/hide bottom bar dynamically
    val isLoggedIn = remember { mutableStateOf(tokenStore.hasTokens()) }

    // Sits in the composable body, so it logs again on every recomposition of this host and not
    // just when the host is first built.
    CabinetLogger.i("NAV", "CabinetNavHost created: isLoggedIn=${isLoggedIn.value}")

    // Only create NotificationsViewModel if the user is logged in
    val notificationsViewModel: NotificationsViewModel? =
        if (isLoggedIn.value) hiltViewModel<NotificationsViewModel>() else null
    // Number of unread notifications, passed to the bottom bar for the badge
    val badgeCount by (notificationsViewModel?.badgeCount ?: MutableStateFlow(0)).collectAsState()

    // The graph always starts at Auth, even for logged-in users; the effect below is what moves
    // them on.
    val startDestination = CabinetDestination.Auth.route

    // If user is already logged in, navigate directly to Overview (skip auth screen)
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into the composition, so a later change to
        // isLoggedIn does not re-run this check; screens that change it must navigate themselves.
        if (isLoggedIn.value) {
            CabinetLogger.i("NAV", "User already logged in → navigating to Overview")
            navController.navigate(CabinetDestination.Overview.route) {
                // Removing Auth inclusively leaves Overview as the root, so pressing back from
                // Overview leaves the cabinet instead of showing the login screen again.
                popUpTo(CabinetDestination.Auth.route) { inclusive = true }
            }
        } else {
            CabinetLogger.i("NAV", "User not logged in → showing Auth screen")
        }
    }

    // The padding the Scaffold passes down includes the bottom bar's height when the bar is shown,
    // and it is applied to the NavHost so content is not drawn under the bar.
    Scaffold(
        modifier = modifier,
        bottomBar = {
            // Show bottom bar only when user is logged in
            if (isLoggedIn.value && currentRoute != CabinetDestination.Auth.route) {
                // Both checks are needed: for a logged-in user the first frame is still on Auth,
                // so no bar appears; once the redirect lands on Overview, currentRoute changes and
                // the bar appears.
                CabinetBottomNavigation(
                    currentDestination = currentRoute,
                    badgeCount = badgeCount,
                    onNavigate = { destination ->
                        navController.navigate(destination.route) {
                            // Avoid building up a large stack of destinations
                            // on the back stack as users select items
                            popUpTo(CabinetDestination.Overview.route) {
                                // Example: from Overview, tapping Settings and then Support pops
                                // Settings (saving its state) and leaves the stack as Overview,
                                // Support. Tapping Settings again restores its saved state through
                                // restoreState.
                                saveState = true
                            }
                            // Avoid multiple copies of the same destination when
                            // reselecting the same item
                            launchSingleTop = true
                            // Restore state when reselecting a previously selected item
                            restoreState = true
                        }
                    }
                )
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(innerPadding)
        ) {
            // AuthScreen receives the MutableState itself rather than a value, so setting it to
            // true recomposes this host, which creates the notifications view model and lets the
            // bar show.
            composable(CabinetDestination.Auth.route) {
                AuthScreen(
                    navController = navController,
                    mainNavController = mainNavController,
                    onLaunchOAuth = onLaunchOAuth,
                    isLoggedIn = isLoggedIn
                )
            }
            // Overview is the popUpTo target of every bar tap, so it stays at the bottom of the
            // stack once it has been reached.
            composable(CabinetDestination.Overview.route) {
                OverviewScreen(
                    cabinetNavController = navController
                )
            }
            // Payments has no bottom bar item, so it can only be reached through navController
            // calls from other screens, and no bar item is highlighted while it is shown.
            composable(CabinetDestination.Payments.route) {
                PaymentsScreen(
                    navController = navController
                )
            }
            // PaymentHistory is the route behind the second bar item, so that item is highlighted
            // only while this screen is shown.
            composable(CabinetDestination.PaymentHistory.route) {
                PaymentHistoryScreen(
                    navController = navController
                )
            }
            // Settings can set the shared isLoggedIn to false. After that the host uses that state
            // and does not read hasTokens again.
            composable(CabinetDestination.Settings.route) {
                SettingsScreen(
                    navController = navController,
                    mainNavController = mainNavController,
                    isLoggedIn = isLoggedIn
                )
            }
            composable(CabinetDestination.Support.route) {
                SupportScreen(
                    navController = navController
                )
            }
            composable(CabinetDestination.Referral.route) {
                ReferralScreen(
                    navController = navController
                )
            }
            // Notifications is not among the bar items either, so it is reached only through
            // navigation from other screens.
            composable(CabinetDestination.Notifications.route) {
                NotificationsScreen(
                    navController = navController
                )
            }
        }
    }
}

/**
 * Stateless: it decides neither routes nor back-stack rules and only reports the tapped
 * destination through onNavigate.
 */
@Composable
private fun CabinetBottomNavigation(
    currentDestination: String?,
    badgeCount: Int,
    onNavigate: (CabinetDestination) -> Unit
) {
    // Zero tonal elevation keeps the bar at the given container color without an elevation tint.
    NavigationBar(
        containerColor = Color(0xFF0D0D0D),
        tonalElevation = 0.dp
    ) {
        // The order of this list sets the left-to-right order of the five items, and an item is
        // selected only when its route string exactly equals the current route.
        listOf(
            Triple(CabinetDestination.Overview, "Обзор", Icons.Default.Dashboard),
            Triple(CabinetDestination.PaymentHistory, "Платежи", Icons.Default.ReceiptLong),
            Triple(CabinetDestination.Referral, "Заработок", Icons.Default.CardGiftcard),
            Triple(CabinetDestination.Settings, "Настройки", Icons.Default.Settings),
            Triple(CabinetDestination.Support, "Поддержка", Icons.Default.SupportAgent)
        ).forEach { (destination, label, icon) ->
            val selected = currentDestination == destination.route
            NavigationBarItem(
                selected = selected,
                onClick = {
                    onNavigate(destination)
                },
                icon = {
                    if (destination == CabinetDestination.Notifications) {
                        BadgedBox(
                            badge = {
                                if (badgeCount > 0) {
                                    Badge { Text("$badgeCount") }
                                }
                            }
                        ) {
                            Icon(
                                imageVector = icon,
                                contentDescription = label
                            )
                        }
                    } else {
                        // The label text is reused as the icon's content description, so each item
                        // has an accessible name even where the label is cut off by maxLines.
                        Icon(
                            imageVector = icon,
                            contentDescription = label
                        )
                    }
                },
                label = { Text(label, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = DarkGreen,
                    selectedTextColor = DarkGreen,
                    indicatorColor = Color(0xFF1A3D1A),
                    unselectedIconColor = Color.Gray,
                    unselectedTextColor = Color.Gray
                )
            )
        }
    }
}

/**
 * Entry point that wires the Cabinet navigation host into the app's root NavHost.
 *
 * Adds the "cabinet" route to the main navigation graph. All internal cabinet
 * screens (Auth, Overview, Payments, etc.) are managed by the nested
 * CabinetNavHost above.
 */
fun NavGraphBuilder.cabinetGraph(
    mainNavController: NavController,
    tokenStore: TokenStore
) {
    // Each time this entry is composed, a new CabinetNavHost is built with its own inner
    // controller. It is given only the main controller and the token store, so onLaunchOAuth keeps
    // its default.
    composable("cabinet") {
        CabinetNavHost(
            mainNavController = mainNavController,
            tokenStore = tokenStore
        )
    }
}
