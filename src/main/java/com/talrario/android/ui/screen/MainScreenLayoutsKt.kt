package com.talrario.android.ui.screen

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.R
import com.talrario.android.data.local.TokenStore
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.ui.LayoutConfig
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.theme.ink
import com.talrario.android.ui.tv.tvFocusable
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.MainViewModel
import java.util.Locale

/**
 * Main screen content for portrait orientation: settings gear, indicator LEDs, user icon,
 * traffic bar, server info, switches, logo button, status line and license / upgrade area.
 */
@Composable
fun PortraitContent(
    viewModel: MainViewModel,
    hotspotVm: HotspotViewModel,
    onRequestVpnPermission: (VpnProtocol) -> Unit,
    onNavigateCabinet: () -> Unit,
    vpnState: VpnState,
    isConnected: Boolean,
    isConnecting: Boolean,
    isDisconnecting: Boolean,
    currentProtocol: VpnProtocol,
    protocol: VpnProtocol?,
    isLicensed: Boolean,
    isHotspotAvailable: Boolean,
    isAllTrafficOn: Boolean,
    isTrafficBusy: Boolean,
    isSwitchLocked: Boolean,
    isServerInfoExpanded: Boolean,
    isError: Boolean,
    signalLevel: Double,
    trafficState: TrafficState,
    networkEnvInfo: String,
    ipState: MainViewModel.MyIpState? = null,
    uiScale: Float,
    spacing: Float,
    statusText: String,
    statusColor: Color,
    connectionTimer: String,
    glowProgress: Float,
    continuousRotation: () -> Float,
    isLogoPulse: Boolean,
    isLogoActive: Boolean,
    licenseKey: String,
    activationState: String,
    snackbarHostState: SnackbarHostState,
    layoutConfig: LayoutConfig,
    logoFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    allTrafficFocusRequester: FocusRequester,
    userIconFocusRequester: FocusRequester,
    isLogoFocused: Boolean,
    isSettingsFocused: Boolean,
    isAllTrafficFocused: Boolean,
    isUserIconFocused: Boolean,
    showTapHint: Boolean,
    tapHintDismissed: Boolean,
    onShowSettings: () -> Unit,
    onShowAllTrafficWarning: () -> Unit,
    onShowRussiaAllTrafficWarning: () -> Unit,
    onLogoFocusChanged: (Boolean) -> Unit,
    onSettingsFocusChanged: (Boolean) -> Unit,
    onAllTrafficFocusChanged: (Boolean) -> Unit,
    onUserIconFocusChanged: (Boolean) -> Unit,
    onTapHintDismissed: () -> Unit,
    onLicenseKeyChange: (String) -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val ledAutoColor = AppTheme.palette.ledAuto
    // True when VLESS Reality reports connected but the Connected state carries no transport; this
    // drives the separate LED with index 8 and keeps the regular VLESS LED (index 4) off in that
    // case.
    val isVlessTransportMissing = currentProtocol == VpnProtocol.VLESS_REALITY && isConnected && (vpnState as? VpnState.Connected)?.transport == null
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The gear's alpha and colour share one transition with the same 1250 ms reverse tween, so
        // the two pulses stay in step.
        val infiniteTransition = rememberInfiniteTransition(label = "gearGlow")
        val glowAlpha by infiniteTransition.animateFloat(
            initialValue = 0.3f,
            targetValue = 0.6f,
            animationSpec = infiniteRepeatable(
                animation = tween(1250, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "gearGlowPulse"
        )
        val gearColor by infiniteTransition.animateColor(
            initialValue = AppTheme.palette.accent,
            targetValue = AppTheme.palette.accentBright,
            animationSpec = infiniteRepeatable(
                animation = tween(1250, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "gearColor"
        )
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .sizeIn(
                    minWidth = layoutConfig.minTouchTarget,
                    minHeight = layoutConfig.minTouchTarget
                )
                .size(56.dp)
                .focusRequester(settingsFocusRequester)
                .onFocusChanged { onSettingsFocusChanged(it.isFocused) }
                .tvFocusable()
                .clickable { onShowSettings() }
        ) {
            Text(
                text = "⚙",
                color = gearColor,
                fontSize = 40.sp
            )
        }
        // Auto-select mode depends on both the chosen protocol and hotspot availability, and is
        // checked again below for the protocol button.
        val autoSelectMode = isAutoSelectMode(protocol, isHotspotAvailable)
        val isTrustTunnel =
            currentProtocol == VpnProtocol.TRUST_TUNNEL
        val isSshTunnel = currentProtocol == VpnProtocol.SSH_TUNNEL
        val isVlessReality = currentProtocol == VpnProtocol.VLESS_REALITY && !isVlessTransportMissing
        val isTrojan = currentProtocol == VpnProtocol.TROJAN
        val isCloakOpenVpn = currentProtocol == VpnProtocol.CLOAK_OPENVPN
        val isActive = isConnected || isConnecting
        val ledPulseInfinite = rememberInfiniteTransition(label = "leds")
        // All LEDs share one 300 ms linear blink, so connecting LEDs flash in phase.
        val ledAlpha by ledPulseInfinite.animateFloat(
            initialValue = 1.0f, targetValue = 0.2f,
            animationSpec = infiniteRepeatable(
                animation = tween(300, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "ledConnectShared"
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The integer argument of each LED (0 to 8) is its index; the order on screen follows
            // call order, not index.
            IndicatorLed(
                isConnected && autoSelectMode,
                isConnecting && autoSelectMode,
                ledAutoColor,
                signalLevel, 0, ledAlpha
            )
            // Each protocol LED turns danger-coloured when an error occurs on that protocol. The
            // last flag is set only when the error happens while connected.
            IndicatorLed(
                isConnected && isTrustTunnel, isConnecting && isTrustTunnel,
                if (isError && isTrustTunnel) AppTheme.palette.danger else AppTheme.palette.accentBright,
                signalLevel, 1, ledAlpha,
                isError && isTrustTunnel && isConnected
            )
            IndicatorLed(
                isConnected && isSshTunnel, isConnecting && isSshTunnel,
                if (isError && isSshTunnel) AppTheme.palette.danger else Color(0xFF00BFFF),
                signalLevel, 2, ledAlpha,
                isError && isSshTunnel && isConnected
            )
            IndicatorLed(
                isConnected && isCloakOpenVpn, isConnecting && isCloakOpenVpn,
                if (isError && isCloakOpenVpn) AppTheme.palette.danger else Color(0xFFFF9500),
                signalLevel, 3, ledAlpha,
                isError && isCloakOpenVpn && isConnected
            )
            IndicatorLed(
                isConnected && isVlessReality, isConnecting && isVlessReality,
                if (isError && isVlessReality) AppTheme.palette.danger else Color(0xFF7C4DFF),
                signalLevel, 4, ledAlpha,
                isError && isVlessReality && isConnected
            )
            IndicatorLed(
                isConnected && isVlessTransportMissing, isConnecting && isVlessTransportMissing,
                if (isError && isVlessTransportMissing) AppTheme.palette.danger else Color(0xFF3D5AFE),
                signalLevel, 8, ledAlpha,
                isError && isVlessTransportMissing && isConnected
            )
            IndicatorLed(
                isConnected && isTrojan, isConnecting && isTrojan,
                if (isError && isTrojan) AppTheme.palette.danger else Color(0xFFFF70A0),
                signalLevel, 5, ledAlpha,
                isError && isTrojan && isConnected
            )
            // The expression isConnected && isConnected reduces to isConnected, so this LED lights
            // whenever any protocol is connected.
            IndicatorLed(
                isConnected && isConnected,
                isConnecting,
                Color(0xFFFFD600),
                signalLevel, 6, ledAlpha
            )
            // This LED stays lit while connected or connecting, and blinks during connecting.
            IndicatorLed(
                isActive, isConnecting,
                Color(0xFF00E5FF),
                signalLevel, 7, ledAlpha
            )
        }
        Box(
            modifier = Modifier
                .sizeIn(
                    minWidth = layoutConfig.minTouchTarget,
                    minHeight = layoutConfig.minTouchTarget
                )
                .focusRequester(userIconFocusRequester)
                .onFocusChanged { onUserIconFocusChanged(it.isFocused) }
                .tvFocusable()
                .border(
                    width = 2.dp,
                    color = if (isUserIconFocused) AppTheme.palette.accent else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            // Glow is passed only in the steady connected state. While connecting or disconnecting
            // it is forced to 0 so the icon does not glow mid-transition.
            UserIconButton(
                if (isConnected && !isConnecting && !isDisconnecting) glowProgress else 0f,
                isLicensed,
                onNavigateCabinet
            )
        }
    }
    TrafficBar(trafficState, uiScale, spacing, networkEnvInfo, ipState)
    val planDisplayName by viewModel.planDisplayName.collectAsState()
    // The plan name is hidden when unlicensed or when it is empty.
    if (isLicensed && planDisplayName.isNotEmpty()) {
        Spacer(Modifier.height((2 * spacing).dp))
        Text(
            text = planDisplayName,
            color = AppTheme.palette.accentText,
            fontSize = (14 * uiScale).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
    ServerInfoRow(vpnState, uiScale, spacing, isServerInfoExpanded, viewModel = viewModel)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The side columns take weight 0.65 each and the logo takes 1, giving about 28% / 43% /
        // 28% of the row width.
        Column(
            modifier = Modifier.weight(0.65f),
            verticalArrangement = Arrangement.spacedBy((4 * spacing).dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val canUseDoubleVpn by viewModel.canUseDoubleVpn.collectAsState()
            // The double VPN switch appears only when the view model allows it. It is disabled
            // while traffic is busy or switches are locked.
            if (canUseDoubleVpn) {
                val doubleVpnEnabled by viewModel.doubleVpnEnabled.collectAsState()
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = context.getString(R.string.double_vpn_label),
                        color = if (doubleVpnEnabled) AppTheme.palette.accent else AppTheme.palette.textSecondary,
                        fontSize = (7 * uiScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = (9 * uiScale).sp,
                        maxLines = 2
                    )
                    Spacer(Modifier.height((spacing * 0.5).dp))
                    // The negative offset pulls the scaled-down switch closer to its label. The
                    // 0.7 scale in graphicsLayer does not change the switch's layout size.
                    Switch(
                        checked = doubleVpnEnabled,
                        onCheckedChange = { viewModel.setDoubleVpnEnabled(it) },
                        modifier = Modifier
                            .offset(y = (-6).dp)
                            .graphicsLayer {
                                scaleX = 0.7f
                                scaleY = 0.7f
                            },
                        enabled = !isTrafficBusy && !isSwitchLocked,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = AppTheme.palette.accent,
                            checkedTrackColor = AppTheme.palette.accent.copy(alpha = 0.2f),
                            checkedBorderColor = AppTheme.palette.accent,
                            uncheckedThumbColor = AppTheme.palette.textLabel,
                            uncheckedTrackColor = AppTheme.palette.ink(0.1f),
                            uncheckedBorderColor = AppTheme.palette.ink(0.25f)
                        )
                    )
                }
            }
            // Unlike the double VPN switch, the hotspot switch has no enabled condition, so it
            // stays usable while traffic is busy.
            if (isHotspotAvailable) {
                val isHotspotActive by hotspotVm.isHotspotActive.collectAsState()
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = context.getString(R.string.mobile_hotspot_label),
                        color = if (isHotspotActive) AppTheme.palette.accent else AppTheme.palette.textSecondary,
                        fontSize = (7 * uiScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = (9 * uiScale).sp,
                        maxLines = 2
                    )
                    Spacer(Modifier.height((spacing * 0.5).dp))
                    Switch(
                        checked = isHotspotActive,
                        onCheckedChange = { hotspotVm.toggleHotspot() },
                        modifier = Modifier
                            .offset(y = (-6).dp)
                            .graphicsLayer {
                                scaleX = 0.7f
                                scaleY = 0.7f
                            },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = AppTheme.palette.accent,
                            checkedTrackColor = AppTheme.palette.accent.copy(alpha = 0.2f),
                            checkedBorderColor = AppTheme.palette.accent,
                            uncheckedThumbColor = AppTheme.palette.textLabel,
                            uncheckedTrackColor = AppTheme.palette.ink(0.1f),
                            uncheckedBorderColor = AppTheme.palette.ink(0.25f)
                        )
                    )
                }
            }
        }
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .weight(1f)
                .wrapContentSize()
                .focusRequester(logoFocusRequester)
                .onFocusChanged { onLogoFocusChanged(it.isFocused) }
                .tvFocusable()
                .border(
                    width = 2.dp,
                    color = if (isLogoFocused) AppTheme.palette.accent else Color.Transparent,
                    shape = RoundedCornerShape(16.dp)
                )
        ) {
            // The logo is enabled only when traffic is not busy and switches are not locked, the
            // same condition that gates the double VPN switch. Protocol and transport come from
            // the Connected state and are null in every other state.
            LogoButton(
                isConnected,
                isLogoActive,
                continuousRotation,
                isLogoPulse,
                if (isConnected && !isConnecting && !isDisconnecting) glowProgress else 0f,
                !isTrafficBusy && !isSwitchLocked,
                uiScale,
                (vpnState as? VpnState.Connected)?.protocol,
                (vpnState as? VpnState.Connected)?.transport,
                { tapHintTapped(onTapHintDismissed, viewModel, isHotspotAvailable, onRequestVpnPermission) }
            )
            // The tap hint shows only while idle: it hides once dismissed, and also while
            // connected or connecting.
            if (showTapHint && !tapHintDismissed && !isConnected && !isConnecting) {
                TapHintOverlay(
                    Modifier
                        .align(Alignment.Center)
                        .absoluteOffset(30.dp, 56.dp)
                )
            }
        }
        Column(
            modifier = Modifier.weight(0.65f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val palette = AppTheme.palette
            Text(
                text = context.getString(R.string.all_traffic_label),
                color = if (isAllTrafficOn) palette.accent else palette.textSecondary,
                fontSize = (uiScale * 6.5).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = (9 * uiScale).sp,
                maxLines = 2
            )
            Spacer(Modifier.height((spacing * 0.5).dp))
            // The toggle is delegated to allTrafficToggled with the current value and both warning
            // callbacks, so turning it on may show a warning instead of applying at once.
            Switch(
                checked = isAllTrafficOn,
                onCheckedChange = {
                    allTrafficToggled(
                        isAllTrafficOn, context, onShowRussiaAllTrafficWarning, onShowAllTrafficWarning,
                        viewModel, onRequestVpnPermission, currentProtocol, it
                    )
                },
                modifier = Modifier
                    .offset(y = (-6).dp)
                    .graphicsLayer {
                        scaleX = 0.7f
                        scaleY = 0.7f
                    }
                    .focusRequester(allTrafficFocusRequester)
                    .onFocusChanged { onAllTrafficFocusChanged(it.isFocused) }
                    .tvFocusable()
                    .border(
                        width = 2.dp,
                        color = if (isAllTrafficFocused) AppTheme.palette.accent else Color.Transparent,
                        shape = RoundedCornerShape(12.dp)
                    ),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AppTheme.palette.accent,
                    checkedTrackColor = AppTheme.palette.accent.copy(alpha = 0.2f),
                    checkedBorderColor = AppTheme.palette.accent,
                    uncheckedThumbColor = AppTheme.palette.textLabel,
                    uncheckedTrackColor = AppTheme.palette.ink(0.1f),
                    uncheckedBorderColor = AppTheme.palette.ink(0.25f)
                )
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = statusText,
            color = statusColor,
            fontSize = (17 * uiScale).sp,
            fontWeight = FontWeight.Medium
        )
        // The timer appears only in the Connected state and only when it is not empty.
        if (vpnState is VpnState.Connected && connectionTimer.isNotEmpty()) {
            Spacer(Modifier.width((8 * spacing).dp))
            Text(
                text = connectionTimer,
                color = statusColor.copy(alpha = 0.6f),
                fontSize = (16 * uiScale).sp
            )
        }
    }
    if (isHotspotAvailable) {
        Spacer(Modifier.height((4 * spacing).dp))
        // In auto-select mode the button shows AUTO rather than the concrete protocol in use. The
        // actual protocol is passed separately, from the Connected state only.
        ProtocolSwitchButton(
            if (isAutoSelectMode(protocol, isHotspotAvailable)) VpnProtocol.AUTO else currentProtocol,
            (vpnState as? VpnState.Connected)?.protocol,
            isConnecting || isDisconnecting,
            isSwitchLocked,
            { protocolSwitched(viewModel, onRequestVpnPermission) }
        )
    }
    if (!isLicensed) {
        InlineKeyActivationBar(
            licenseKey,
            activationState,
            snackbarHostState,
            { raw ->
                // Keep only letters and digits, upper-cased, at most 24 characters
                onLicenseKeyChange(raw.replace(Regex("[^A-Za-z0-9]"), "").uppercase(Locale.ROOT).take(24))
            },
            {
                // Activation is attempted only for keys of at least 8 characters; shorter input is
                // ignored without feedback here. The key has already been filtered to letters and
                // digits, upper-cased, and cut to 24 characters.
                if (licenseKey.length >= 8) {
                    viewModel.activateLicense(licenseKey)
                }
            },
            Modifier.fillMaxWidth(0.85f)
        )
    }
    // Unlicensed users get the upgrade button. Both branches end with the same 4 * spacing gap, so
    // the layout below stays aligned.
    if (!isLicensed) {
        Spacer(Modifier.height((6 * spacing).dp))
        val shimmerTransition = rememberInfiniteTransition(label = "shimmer")
        val shimX by shimmerTransition.animateFloat(
            initialValue = -1.5f,
            targetValue = 2.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(3000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "shimX"
        )
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .wrapContentWidth()
                .height((48 * spacing).dp)
                .clip(RoundedCornerShape(8.dp))
                .border(2.dp, AppTheme.palette.accent.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .background(AppTheme.palette.accent.copy(alpha = 0.08f))
                .tvFocusable()
                .clickable {
                    // The token is read at click time, not during composition, so the link
                    // reflects the current sign-in state. Without a token the payments page is
                    // opened with the new-user flag instead.
                    val accessToken = TokenStore(context).accessToken
                    val url = if (accessToken != null) "https://vpnapp.example/spa/?token=" + accessToken + "#payments"
                    else "https://vpnapp.example/spa/?new=1#payments"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // NEW_TASK is added because the context may not be an Activity, and starting
                    // an activity from a non-Activity context requires this flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                .drawBehind {
                    // Diagonal highlight sweeping across the button
                    val width = size.width
                    val height = size.height
                    // shimX runs from -1.5 to 2.5, so the highlight starts left of the button and
                    // ends past its right edge. For a 200 x 48 box, shimX = -1.5 gives x = -1.5 *
                    // 248 - 48 = -420, and shimX = 2.5 gives x = 572.
                    val x = shimX * (width + height) - height
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.Transparent,
                                AppTheme.palette.ink(0.3f),
                                Color.Transparent
                            ),
                            start = Offset(x, height),
                            end = Offset(x + 2 * 40f, 0f)
                        )
                    )
                }
        ) {
            Text(
                text = context.getString(R.string.upgrade_button_text),
                modifier = Modifier.padding(horizontal = (16 * spacing).dp, vertical = (6 * spacing).dp),
                color = AppTheme.palette.ink(0.85f),
                fontSize = (11 * uiScale).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = (15 * uiScale).sp
            )
        }
        Spacer(Modifier.height((4 * spacing).dp))
    } else {
        Spacer(Modifier.height((4 * spacing).dp))
    }
}
