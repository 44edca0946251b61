package com.talrario.android.ui.screen

import android.content.res.Configuration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.talrario.android.R
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.ui.component.UpdateDialog
import com.talrario.android.ui.computeLayoutConfig
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.DeviceTypeDetector
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * Main screen: the view model's state laid out by [LandscapeContent] or [PortraitContent], with
 * the all-traffic warnings, the update dialog and the upgrade modal over it.
 */
@Composable
fun MainScreen(
    onRequestVpnPermission: (VpnProtocol) -> Unit,
    onNavigatePlans: () -> Unit,
    onNavigateCabinet: () -> Unit
) {
    val viewModel: MainViewModel = hiltViewModel()
    val hotspotVm: HotspotViewModel = hiltViewModel()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val palette = AppTheme.palette

    val realState by viewModel.vpnState.collectAsState()
    val optimistic by viewModel.optimisticState.collectAsState()
    // The optimistic state, when set, is shown over the service's real one.
    val vpnState = optimistic ?: realState
    val isConnected = vpnState is VpnState.Connected
    val isConnecting = vpnState is VpnState.Connecting
    val isDisconnecting = vpnState is VpnState.Disconnecting
    val isError = vpnState is VpnState.Error
    val currentProtocol by viewModel.currentProtocol.collectAsState()
    val selectedProtocol by viewModel.userSelectedProtocol.collectAsState()
    val isLicensed by viewModel.isPremium.collectAsState()
    val isProfessional by viewModel.isProfessional.collectAsState()
    val allTraffic by viewModel.allTrafficEnabled.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val isSwitching by viewModel.isSwitchingProtocol.collectAsState()
    val isUpgrading by viewModel.isUpgrading.collectAsState()
    val trafficState by viewModel.trafficState.collectAsState()
    val networkEnvInfo by viewModel.networkEnvInfo.collectAsState()
    val myIpState by viewModel.myIpState.collectAsState()
    val activationState by viewModel.activationState.collectAsState()
    val updateState by viewModel.updateState.collectAsState()
    val showUpgradeModal by viewModel.showUpgradeModal.collectAsState()

    // Re-check the login and plan whenever the screen comes back.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.reverifyLoginOnResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val layoutConfig = remember(configuration) {
        computeLayoutConfig(
            configuration.screenWidthDp, configuration.screenHeightDp, configuration.orientation,
            DeviceTypeDetector.detect(context)
        )
    }

    // Session timer, ticking once a second while connected.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(isConnected) {
        while (isConnected) { now = System.currentTimeMillis(); delay(1000) }
    }
    val connectionTimer = (vpnState as? VpnState.Connected)?.let {
        val s = ((now - it.sessionStartMs) / 1000).coerceAtLeast(0)
        "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    } ?: ""
    val statusText = stringResource(
        when (vpnState) {
            is VpnState.Connected -> R.string.status_connected
            VpnState.Connecting -> R.string.status_connecting
            VpnState.Disconnecting -> R.string.status_disconnecting
            is VpnState.Error -> R.string.status_error
            else -> R.string.status_disconnected
        }
    )
    val statusColor = when (vpnState) {
        is VpnState.Connected -> palette.accent
        is VpnState.Error -> palette.danger
        else -> palette.textSecondary
    }

    val rotation = rememberInfiniteTransition(label = "logoSpin")
    val angle by rotation.animateFloat(0f, 360f, infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart), label = "logoAngle")

    var licenseKey by rememberSaveable { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }
    val logoFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val allTrafficFocus = remember { FocusRequester() }
    val userIconFocus = remember { FocusRequester() }
    var logoFocused by remember { mutableStateOf(false) }
    var settingsFocused by remember { mutableStateOf(false) }
    var allTrafficFocused by remember { mutableStateOf(false) }
    var userIconFocused by remember { mutableStateOf(false) }
    var tapHintDismissed by rememberSaveable { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // 0 = none, 1 = the general all-traffic warning, 2 = the one for Russian servers in Russia.
    var allTrafficWarning by remember { mutableStateOf(0) }

    Box(Modifier.fillMaxSize().background(palette.background).safeDrawingPadding()) {
        if (layoutConfig.isLandscape) {
            LandscapeContent(
                viewModel = viewModel, hotspotVm = hotspotVm,
                onRequestVpnPermission = onRequestVpnPermission, onNavigateCabinet = onNavigateCabinet,
                vpnState = vpnState, isConnected = isConnected, isConnecting = isConnecting, isDisconnecting = isDisconnecting,
                currentProtocol = currentProtocol, selectedProtocol = selectedProtocol,
                isLicensed = isLicensed, isProfessional = isProfessional, isAllTrafficEnabled = allTraffic,
                isBusy = isProcessing || isSwitching, isLocked = isUpgrading, isServerInfoVisible = isConnected,
                isError = isError, ledIntensity = 1.0, trafficState = trafficState,
                networkEnvInfo = networkEnvInfo ?: "", myIpState = myIpState,
                textScale = layoutConfig.fontScale, spacingScale = layoutConfig.paddingScale,
                statusText = statusText, statusColor = statusColor, connectionTimer = connectionTimer,
                iconAlpha = 1f, continuousRotation = { angle }, isAnimating = isConnecting || isDisconnecting,
                isLogoActive = isConnected, licenseKey = licenseKey, activationState = activationState,
                snackbarHostState = snackbarHostState, layoutConfig = layoutConfig,
                logoFocusRequester = logoFocus, settingsFocusRequester = settingsFocus, userIconFocusRequester = userIconFocus,
                isLogoSelected = logoFocused, isSettingsSelected = settingsFocused, isReserved = false,
                isTapHintVisible = true, isTapHintDismissed = tapHintDismissed,
                onShowSettings = { showSettings = true },
                onShowAllTrafficWarning = { allTrafficWarning = 1 },
                onShowRussiaAllTrafficWarning = { allTrafficWarning = 2 },
                onLogoFocusChanged = { logoFocused = it }, onSettingsFocusChanged = { settingsFocused = it },
                onUserIconFocusChanged = { userIconFocused = it }, onTapHintDismissed = { tapHintDismissed = true },
                onLicenseKeyChange = { licenseKey = it }
            )
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PortraitContent(
                    viewModel = viewModel, hotspotVm = hotspotVm,
                    onRequestVpnPermission = onRequestVpnPermission, onNavigateCabinet = onNavigateCabinet,
                    vpnState = vpnState, isConnected = isConnected, isConnecting = isConnecting, isDisconnecting = isDisconnecting,
                    currentProtocol = currentProtocol, protocol = selectedProtocol,
                    isLicensed = isLicensed, isHotspotAvailable = isProfessional, isAllTrafficOn = allTraffic,
                    isTrafficBusy = isProcessing || isSwitching, isSwitchLocked = isUpgrading, isServerInfoExpanded = isConnected,
                    isError = isError, signalLevel = 1.0, trafficState = trafficState,
                    networkEnvInfo = networkEnvInfo ?: "", ipState = myIpState,
                    uiScale = layoutConfig.fontScale, spacing = layoutConfig.paddingScale,
                    statusText = statusText, statusColor = statusColor, connectionTimer = connectionTimer,
                    glowProgress = 1f, continuousRotation = { angle }, isLogoPulse = isConnecting || isDisconnecting,
                    isLogoActive = isConnected, licenseKey = licenseKey, activationState = activationState,
                    snackbarHostState = snackbarHostState, layoutConfig = layoutConfig,
                    logoFocusRequester = logoFocus, settingsFocusRequester = settingsFocus,
                    allTrafficFocusRequester = allTrafficFocus, userIconFocusRequester = userIconFocus,
                    isLogoFocused = logoFocused, isSettingsFocused = settingsFocused,
                    isAllTrafficFocused = allTrafficFocused, isUserIconFocused = userIconFocused,
                    showTapHint = true, tapHintDismissed = tapHintDismissed,
                    onShowSettings = { showSettings = true },
                    onShowAllTrafficWarning = { allTrafficWarning = 1 },
                    onShowRussiaAllTrafficWarning = { allTrafficWarning = 2 },
                    onLogoFocusChanged = { logoFocused = it }, onSettingsFocusChanged = { settingsFocused = it },
                    onAllTrafficFocusChanged = { allTrafficFocused = it }, onUserIconFocusChanged = { userIconFocused = it },
                    onTapHintDismissed = { tapHintDismissed = true },
                    onLicenseKeyChange = { licenseKey = it }
                )
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // Confirming a warning turns all-traffic on; a running tunnel reconnects with it.
    if (allTrafficWarning != 0) {
        AlertDialog(
            onDismissRequest = { allTrafficWarning = 0 },
            title = { Text(stringResource(R.string.all_traffic_warning_title)) },
            text = { Text(stringResource(if (allTrafficWarning == 2) R.string.all_traffic_ru_warning_text else R.string.all_traffic_warning_text)) },
            confirmButton = {
                TextButton(onClick = {
                    allTrafficWarning = 0
                    viewModel.setAllTraffic(true) { onRequestVpnPermission(currentProtocol) }
                }) { Text(stringResource(R.string.enable)) }
            },
            dismissButton = { TextButton(onClick = { allTrafficWarning = 0 }) { Text(stringResource(R.string.cancel)) } }
        )
    }

    if (showSettings) SettingsSheet(onDismiss = { showSettings = false }, onLicenseDeactivated = viewModel::deactivateLicense)

    when (val u = updateState) {
        is AppUpdateManager.UpdateState.Available, is AppUpdateManager.UpdateState.Mandatory,
        is AppUpdateManager.UpdateState.Downloading, AppUpdateManager.UpdateState.ReadyToInstall ->
            UpdateDialog(
                state = u,
                onUpdate = { url, version, sha -> viewModel.downloadUpdate(url, version, sha) },
                onInstall = { viewModel.installUpdate() },
                onDismiss = { viewModel.dismissUpdate() },
                onOpenBrowser = { viewModel.openUpdateInBrowser() }
            )
        else -> {}
    }

    // Traffic limit reached on a free plan: offer the plans / sign-in screen.
    if (showUpgradeModal) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpgradeModal() },
            title = { Text(stringResource(R.string.upgrade_title)) },
            text = { Text(stringResource(R.string.upgrade_text)) },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissUpgradeModal(); onNavigatePlans() }) { Text(stringResource(R.string.upgrade_button_text)) }
            },
            dismissButton = { TextButton(onClick = { viewModel.dismissUpgradeModal() }) { Text(stringResource(R.string.later)) } }
        )
    }
}
