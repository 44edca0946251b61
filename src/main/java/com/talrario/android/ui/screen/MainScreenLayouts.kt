/*
 * Lays out the main VPN screen in two arrangements: three side-by-side columns for landscape and a
 * stacked column for portrait. Both are built from shared pieces such as IndicatorLed, LogoButton,
 * TrafficBar and ServerInfoRow. Status flags, scale factors, focus requesters and callbacks all
 * arrive as parameters. Only the plan name, double-VPN availability and state, and hotspot state
 * are collected from view model flows. User actions go out through MainViewModel calls (toggleVpn,
 * switchProtocol, setAllTraffic, activateLicense) or through the caller's callbacks for permission
 * requests, warnings and focus changes. In both layouts the all-traffic switch reads the chosen
 * server from shared preferences and uses isRussianUser to pick one of two warnings.
 */
package com.talrario.android.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import androidx.compose.ui.platform.LocalContext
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
import com.talrario.android.ui.tv.tvFocusReporter
import com.talrario.android.ui.tv.tvFocusable
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.MainViewModel
import com.talrario.android.util.RegionSignals
import java.util.Locale
import kotlin.text.Regex

/** Режим автовыбора — не профессиональный режим или протокол не выбран явно */
fun isAutoSelectMode(userSelectedProtocol: VpnProtocol?, isProfessional: Boolean): Boolean {
    // Yields true in three cases, checked in order: not professional, no protocol chosen, or AUTO
    // chosen. For example, a non-professional user with TROJAN selected is still in auto mode,
    // while a professional user with TROJAN selected is not. That false case turns the auto LED
    // off and makes ProtocolSwitchButton show the concrete protocol instead of AUTO.
    return !isProfessional || userSelectedProtocol == null || userSelectedProtocol == VpnProtocol.AUTO
}
/**
 * Collects country codes from the telephony service and the device locale and leaves the verdict
 * to RegionSignals.isInRussia. Geo-IP is always passed as null here, so only the network, SIM and
 * locale codes take part.
 */
private fun isRussianUser(context: Context): Boolean {
    // The as? cast gives null when the service is missing or of another type; the ?. chains below
    // then pass null for both telephony codes instead of throwing.
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Codes are upper-cased before being handed on; a null code stays null through the ?. chain.
    val networkIso = tm?.networkCountryIso?.uppercase()
    val simIso = tm?.simCountryIso?.uppercase()
    // Fallback на страну локали устройства
    val localeIso = Locale.getDefault().country.uppercase()
    return RegionSignals.isInRussia(
        geoIpCountry = null,
        networkCountry = networkIso,
        simCountry = simIso,
        localeCountry = localeIso
    )
}

// ==================== ЛАНДШАФТНЫЙ РЕЖИМ ====================
// Три колонки: аккаунт + LED + настройки | лого + статус | трафик, переключатели, протокол, активация
@Composable
fun LandscapeContent(
    viewModel: MainViewModel,
    hotspotVm: HotspotViewModel,
    onRequestVpnPermission: (VpnProtocol) -> Unit,
    onNavigateCabinet: () -> Unit,
    // Общие переменные состояния
    vpnState: VpnState,
    isConnected: Boolean,
    isConnecting: Boolean,
    isDisconnecting: Boolean,
    currentProtocol: VpnProtocol,
    selectedProtocol: VpnProtocol?,
    isLicensed: Boolean,
    isProfessional: Boolean,
    isAllTrafficEnabled: Boolean,
    isBusy: Boolean,
    isLocked: Boolean,
    isServerInfoVisible: Boolean,
    isError: Boolean,
    ledIntensity: Double,
    trafficState: TrafficState,
    networkEnvInfo: String,
    myIpState: MainViewModel.MyIpState? = null,
    textScale: Float,
    spacingScale: Float,
    statusText: String,
    statusColor: Color,
    connectionTimer: String,
    iconAlpha: Float,
    continuousRotation: () -> Float,
    isAnimating: Boolean,
    isLogoActive: Boolean,
    licenseKey: String,
    activationState: String,
    snackbarHostState: SnackbarHostState,
    layoutConfig: LayoutConfig,
    logoFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester, userIconFocusRequester: FocusRequester, isLogoSelected: Boolean,
    isSettingsSelected: Boolean,
    isReserved: Boolean,
    isTapHintVisible: Boolean,
    isTapHintDismissed: Boolean,
    onShowSettings: () -> Unit,
    onShowAllTrafficWarning: () -> Unit,
    onShowRussiaAllTrafficWarning: () -> Unit,
    onLogoFocusChanged: (Boolean) -> Unit,
    onSettingsFocusChanged: (Boolean) -> Unit,
    onUserIconFocusChanged: (Boolean) -> Unit,
    onTapHintDismissed: () -> Unit,
    onLicenseKeyChange: (String) -> Unit
) {
    // The context serves string resources, the shared preferences read by the all-traffic switch,
    // and isRussianUser.
    val context = LocalContext.current
    
    // The left column takes its natural width, and the middle and right columns share the rest in
    // a 1 to 0.8 ratio. On a 900 dp remainder the middle gets 500 dp and the right 400 dp.
    Row(
        modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. Иконка аккаунта, LED-индикаторы и настройки
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(end = (8f * spacingScale).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly
        ) {
            // The box reserves at least layoutConfig.minTouchTarget in both directions and carries
            // the focus requester, so TV focus can land on it and focus changes reach the caller.
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = layoutConfig.minTouchTarget, minHeight = layoutConfig.minTouchTarget)
                    .focusRequester(userIconFocusRequester)
                    .onFocusChanged { onUserIconFocusChanged(it.isFocused) }
                    .tvFocusable(),
                contentAlignment = Alignment.TopStart
            ) {
                // The glow value is forwarded only in a steady connected state; while connecting,
                // disconnecting or disconnected, 0 is passed.
                UserIconButton(if (isConnected && !isConnecting && !isDisconnecting) iconAlpha else 0f, isLicensed, onNavigateCabinet)
            }

            // ==================== ЛОГИКА СОСТОЯНИЙ ====================
            val isAutoSelectMode = isAutoSelectMode(selectedProtocol, isProfessional)
            
            // At most one protocol flag is true for a given currentProtocol, since each compares
            // against a different enum value; an AUTO current protocol leaves all of them false.
            // VLESS_REALITY is split into two mutually exclusive flags below.
            val isTrustTunnel = currentProtocol == VpnProtocol.TRUST_TUNNEL
            val isSshTunnel = currentProtocol == VpnProtocol.SSH_TUNNEL
            val connectedState = vpnState as? VpnState.Connected
            // While connecting, isConnected is false, so this flag is false and the regular VLESS
            // LED blinks. Once connected with a null transport in the Connected state, this flag
            // turns true and the index 8 LED lights instead of the VLESS one.
            val isVlessNoTransport = currentProtocol == VpnProtocol.VLESS_REALITY && isConnected && connectedState?.transport == null
            val isVlessReality = currentProtocol == VpnProtocol.VLESS_REALITY && !isVlessNoTransport
            val isTrojan = currentProtocol == VpnProtocol.TROJAN
            val isCloak = currentProtocol == VpnProtocol.CLOAK_OPENVPN
            
            // Общее состояние подключения для LED двойного туннеля
            val isAnyTunnelConnected = isConnected || isConnecting
            
            // Мигание LED при подключении (0.3 сек)
            val infiniteTransition = rememberInfiniteTransition(label = "ledsL")
            // A 300 ms ramp from 1 to 0.2 and back gives a 600 ms full cycle. Every LED receives
            // this same value, so connecting LEDs blink in step.
            val ledConnectAlpha by infiniteTransition.animateFloat(
                initialValue = 1f, targetValue = 0.2f,
                animationSpec = infiniteRepeatable(tween(300, easing = LinearEasing), RepeatMode.Reverse),
                label = "ledConnectL"
            )
            
            // 2. LED индикаторы
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each call passes this LED's connected flag, connecting flag, colour, the shared
                // intensity, an index and the blink alpha. The auto LED needs auto-select mode, so
                // a professional user with a concrete protocol sees it dark.
                IndicatorLed(isConnected && isAutoSelectMode, isConnecting && isAutoSelectMode, AppTheme.palette.ledAuto, ledIntensity, 0, ledConnectAlpha)
                // Protocol LEDs switch to the danger colour when isError is set for their
                // protocol. The trailing flag also needs isConnected, so an error while connecting
                // recolours the LED without setting that flag.
                IndicatorLed(isConnected && isTrustTunnel, isConnecting && isTrustTunnel, if (isError && isTrustTunnel) AppTheme.palette.danger else AppTheme.palette.accentBright, ledIntensity, 1, ledConnectAlpha, isError && isTrustTunnel && isConnected)
                IndicatorLed(isConnected && isSshTunnel, isConnecting && isSshTunnel, if (isError && isSshTunnel) AppTheme.palette.danger else Color(0xFF00BFFF), ledIntensity, 2, ledConnectAlpha, isError && isSshTunnel && isConnected)
                IndicatorLed(isConnected && isCloak, isConnecting && isCloak, if (isError && isCloak) AppTheme.palette.danger else Color(0xFFFF9500), ledIntensity, 3, ledConnectAlpha, isError && isCloak && isConnected)
                IndicatorLed(isConnected && isVlessReality, isConnecting && isVlessReality, if (isError && isVlessReality) AppTheme.palette.danger else Color(0xFF7C4DFF), ledIntensity, 4, ledConnectAlpha, isError && isVlessReality && isConnected)
                // This LED carries index 8 but sits between the VLESS and Trojan LEDs, so index
                // order and on-screen order differ; the index travels with the LED, not its
                // position.
                IndicatorLed(isConnected && isVlessNoTransport, isConnecting && isVlessNoTransport, if (isError && isVlessNoTransport) AppTheme.palette.danger else Color(0xFF3D5AFE), ledIntensity, 8, ledConnectAlpha, isError && isVlessNoTransport && isConnected)
                IndicatorLed(isConnected && isTrojan, isConnecting && isTrojan, if (isError && isTrojan) AppTheme.palette.danger else Color(0xFFFF70A0), ledIntensity, 5, ledConnectAlpha, isError && isTrojan && isConnected)
                // Gets no error colour and no trailing flag; it is on whenever connected and
                // blinks whenever connecting, whatever the protocol.
                IndicatorLed(isConnected && isConnected, isConnecting, Color(0xFFFFD600), ledIntensity, 6, ledConnectAlpha)
                // Receives true for both flags during connecting, and true only for the first once
                // connected.
                IndicatorLed(isAnyTunnelConnected, isConnecting, Color(0xFF00E5FF), ledIntensity, 7, ledConnectAlpha) // Двойной туннель
            }
            
            // 3. Шестерёнка (Настройки) — TV-фокус
            val infiniteTransitionLand = rememberInfiniteTransition(label = "gearGlowL")
            // The gear colour swings between accent and accentBright, 1250 ms each way with
            // reverse, so a full cycle takes 2.5 s.
            val gearColorAnimL by infiniteTransitionLand.animateColor(
                initialValue = AppTheme.palette.accent,
                targetValue = AppTheme.palette.accentBright,
                animationSpec = infiniteRepeatable(tween(1250, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "gearColorL"
            )
            // The accent border appears only while the caller sets isSettingsSelected. The box
            // itself only reports focus changes through onSettingsFocusChanged and does not keep
            // focus state.
            Box(modifier = Modifier.size(48.dp).focusRequester(settingsFocusRequester).onFocusChanged { onSettingsFocusChanged(it.isFocused) }.tvFocusable().border(2.dp, if (isSettingsSelected) AppTheme.palette.accent else Color.Transparent, RoundedCornerShape(8.dp)).clickable(onClick = onShowSettings), contentAlignment = Alignment.Center) {
                Text("⚙", color = gearColorAnimL, fontSize = 32.sp)
            }
        }
        
        // 4. Кнопка старта + оверлей "Tap to connect" + строка статуса
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly
        ) {
            // Each column casts vpnState for its own scope; the result is null for every state
            // other than Connected.
            val connectedState = vpnState as? VpnState.Connected
            // Кнопка старта с TV-фокусом
            Box(
                modifier = Modifier
                    .focusRequester(logoFocusRequester).onFocusChanged { onLogoFocusChanged(it.isFocused) }.tvFocusable()
                    .border(2.dp, if (isLogoSelected) AppTheme.palette.accent else Color.Transparent, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Start is disabled while busy or locked, and connectedProtocol and
                // connectedTransport are null unless vpnState is Connected. A click first
                // dismisses the tap hint, then toggles the VPN with a permission request for AUTO.
                LogoButton(
                    isConnected = isConnected,
                    isLogoActive = isLogoActive,
                    continuousRotation = continuousRotation,
                    isAnimating = isAnimating,
                    iconAlpha = if (isConnected && !isConnecting && !isDisconnecting) iconAlpha else 0f,
                    isStartEnabled = !isBusy && !isLocked,
                    textScale = textScale,
                    connectedProtocol = connectedState?.protocol,
                    connectedTransport = connectedState?.transport,
                    onStartClick = { 
                        onTapHintDismissed()
                        viewModel.toggleVpn(onRequestPermission = { onRequestVpnPermission(VpnProtocol.AUTO) })
                    }
                )
                // The hint is drawn only when the caller asks for it, it has not been dismissed,
                // and no connection is up or in progress. absoluteOffset moves it 30 dp right and
                // 56 dp down from the centre, regardless of layout direction.
                if (isTapHintVisible && !isTapHintDismissed && !isConnected && !isConnecting) {
                    TapHintOverlay(modifier = Modifier.align(Alignment.Center).absoluteOffset(x = 30.dp, y = 56.dp))
                }
            }

            // Статус и таймер подключения
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Text sizes follow textScale: at 1.2 the status is 20.4 sp and the timer 19.2 sp.
                Text(statusText, color = statusColor, fontSize = (17 * textScale).sp, fontWeight = FontWeight.Medium)
                // The timer appears only in the Connected state and only if the caller supplies
                // non-empty text; it reuses the status colour at alpha 0.6.
                if (connectedState != null && connectionTimer.isNotEmpty()) {
                    Spacer(Modifier.width((8f * spacingScale).dp))
                    Text(connectionTimer, color = statusColor.copy(alpha = 0.6f), fontSize = (16 * textScale).sp)
                }
            }
        }
        
        // 5. Скорость, подписка, переключатели, протокол, активация, инфо сервера
        Column(
            modifier = Modifier
                .weight(0.8f)
                .fillMaxHeight()
                .padding(start = (8f * spacingScale).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly
        ) {
            val connectedState = vpnState as? VpnState.Connected
            
            // Скорость трафика
            TrafficBar(trafficState, textScale, spacingScale, networkEnvInfo, myIpState)
            
            // Подписка под скоростью
            val planDisplayName by viewModel.planDisplayName.collectAsState()
            // The plan name needs both a license and a non-empty value from the flow; an empty
            // name hides the line.
            if (isLicensed && planDisplayName.isNotEmpty()) {
                Text(
                    text = planDisplayName,
                    color = AppTheme.palette.accentText,
                    fontSize = (14f * textScale).sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center
                )
            }
            
            // Переключатели: двойной VPN, хотспот, весь трафик
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // collectAsState subscribes during composition, so the double-VPN toggle appears
                // or disappears as canUseDoubleVpn changes.
                val canUseDouble by viewModel.canUseDoubleVpn.collectAsState()
                if (canUseDouble) {
                    // doubleVpnEnabled is collected only while the toggle is shown.
                    val doubleVpnEnabled by viewModel.doubleVpnEnabled.collectAsState()
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = context.getString(R.string.double_vpn_label),
                            color = if (doubleVpnEnabled) AppTheme.palette.accent else AppTheme.palette.textSecondary,
                            fontSize = (7f * textScale).sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = (9f * textScale).sp, maxLines = 2
                        )
                        // Disabled while busy or locked, like the start button; the new value goes
                        // straight to setDoubleVpnEnabled.
                        TvScaledSwitch(checked = doubleVpnEnabled, onCheckedChange = { viewModel.setDoubleVpnEnabled(it) }, enabled = !isBusy && !isLocked,
                            colors = SwitchDefaults.colors(checkedThumbColor = AppTheme.palette.accent, checkedTrackColor = AppTheme.palette.accent.copy(alpha = 0.2f), checkedBorderColor = AppTheme.palette.accent, uncheckedThumbColor = AppTheme.palette.textLabel, uncheckedTrackColor = AppTheme.palette.ink(0.1f), uncheckedBorderColor = AppTheme.palette.ink(0.25f))
                        )
                    }
                }
                // The hotspot switch is offered to professional users only.
                if (isProfessional) {
                    val isHotspotActive by hotspotVm.isHotspotActive.collectAsState()
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(context.getString(R.string.mobile_hotspot_label),
                            color = if (isHotspotActive) AppTheme.palette.accent else AppTheme.palette.textSecondary,
                            fontSize = (7f * textScale).sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = (9f * textScale).sp, maxLines = 2)
                        // The switch position mirrors isHotspotActive from the view model. Any
                        // change calls toggleHotspot with openSystemHotspotSettings(context) as
                        // its callback. No enabled flag is passed, so this switch stays usable
                        // while busy or locked.
                        TvScaledSwitch(checked = isHotspotActive, onCheckedChange = { hotspotVm.toggleHotspot { openSystemHotspotSettings(context) } },
                            colors = SwitchDefaults.colors(checkedThumbColor = AppTheme.palette.accent, checkedTrackColor = AppTheme.palette.accent.copy(alpha = 0.2f), checkedBorderColor = AppTheme.palette.accent, uncheckedThumbColor = AppTheme.palette.textLabel, uncheckedTrackColor = AppTheme.palette.ink(0.1f), uncheckedBorderColor = AppTheme.palette.ink(0.25f))
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The label size is 6.5 * textScale, a bit smaller than the other labels' 7 *
                    // textScale, with the same 9 * textScale line height.
                    Text(text = context.getString(R.string.all_traffic_label), color = if (isAllTrafficEnabled) AppTheme.palette.accent else AppTheme.palette.textSecondary, fontSize = (textScale * 6.5).sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = (9f * textScale).sp, maxLines = 2)
                    // The switch position is bound to isAllTrafficEnabled, and turning it on from
                    // off never enables all-traffic here; it only shows one of two warnings. Any
                    // other change, including unchecking, calls setAllTraffic(false) with a
                    // permission request for currentProtocol.
                    TvScaledSwitch(checked = isAllTrafficEnabled, onCheckedChange = { checked -> if (checked && !isAllTrafficEnabled) {
                            // The selected server is read fresh from the app_settings preferences
                            // on each toggle; a missing or null value falls back to auto.
                            val pref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            val sel = pref.getString("selected_server", "auto") ?: "auto"
                            // A server counts as Russian when it is exactly "ru" or starts with
                            // "ru:". For example "ru:2" matches, while "rus" and "auto" do not.
                            // Both that test and isRussianUser must hold for the Russia-specific
                            // warning.
                            if ((sel == "ru" || sel.startsWith("ru:")) && isRussianUser(context)) {
                                onShowRussiaAllTrafficWarning()
                            } else {
                                onShowAllTrafficWarning()
                            }
                        } else { viewModel.setAllTraffic(false) { onRequestVpnPermission(currentProtocol) } } },
                        colors = SwitchDefaults.colors(checkedThumbColor = AppTheme.palette.accent, checkedTrackColor = AppTheme.palette.accent.copy(alpha = 0.2f), checkedBorderColor = AppTheme.palette.accent, uncheckedThumbColor = AppTheme.palette.textLabel, uncheckedTrackColor = AppTheme.palette.ink(0.1f), uncheckedBorderColor = AppTheme.palette.ink(0.25f))
                    )
                }
            }
            
            // Переключатель протоколов (только в профессиональном режиме)
            if (isProfessional) {
                // Shows AUTO whenever auto-select mode holds, otherwise the current protocol, and
                // is marked transitioning while connecting or disconnecting. The permission
                // callback reads viewModel.currentProtocol.value when it runs, rather than the
                // currentProtocol parameter captured at composition.
                ProtocolSwitchButton(
                    currentProtocol = if (isAutoSelectMode(selectedProtocol, isProfessional)) VpnProtocol.AUTO else currentProtocol,
                    connectedProtocol = connectedState?.protocol,
                    isTransitioning = isConnecting || isDisconnecting, isLocked = isLocked, onToggle = { viewModel.switchProtocol(onRequestPermission = { onRequestVpnPermission(viewModel.currentProtocol.value) }) })
            }
            
            // Активация ключа (только без лицензии)
            if (!isLicensed) {
                // Input is cleaned on every change: non-alphanumerics are removed, the rest is
                // upper-cased and cut to 24 characters, so "ab-12 cd" becomes "AB12CD". Activation
                // is attempted only with at least 8 characters; shorter keys are ignored without
                // feedback here.
                InlineKeyActivationBar(licenseKey = licenseKey, activationState = activationState, snackbarHostState = snackbarHostState,
                    onLicenseKeyChange = { raw -> val cleaned = raw.replace(Regex("[^A-Za-z0-9]"), "").uppercase(); onLicenseKeyChange(cleaned.take(24)) },
                    onActivate = { if (licenseKey.length >= 8) viewModel.activateLicense(licenseKey) }, modifier = Modifier.fillMaxWidth(0.95f))
            }

            // Инфо-блок сервера
            ServerInfoRow(vpnState, textScale, spacingScale, isServerInfoVisible, viewModel = viewModel)
        }
    }
}

/**
 * Wraps a Material Switch drawn at 70 percent size. graphicsLayer scaling changes only drawing,
 * not measurement, so the switch still takes its full layout size and its neighbours are spaced as
 * for a full-size switch.
 */
@Composable
private fun TvScaledSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    colors: SwitchColors
) {
    // One remembered source is given to both tvFocusReporter and the Switch, so both work with the
    // same interactions; remember keeps that instance across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier.graphicsLayer {
            scaleX = 0.7f
            scaleY = 0.7f
        }
    ) {
        Box(modifier = Modifier.tvFocusReporter(interactionSource)) {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = colors,
                interactionSource = interactionSource
            )
        }
    }
}

/**
 * Exact server code for Russia; portraitSwitchChanged also accepts values prefixed "ru:".
 */
private val RuServerCode = "ru"

/**
 * The caller passes isConnected || isConnecting as isActive. So while connected or connecting, the
 * permission request uses the current protocol; otherwise it uses AUTO.
 */
private fun portraitToggleVpn(
    isActive: Boolean,
    model: MainViewModel,
    onBeforeToggle: () -> Unit,
    onStartServiceWithTimeout: (VpnProtocol) -> Unit
) {
    // Runs before toggleVpn, so the tap hint is dismissed before any toggle work starts.
    onBeforeToggle()
    model.toggleVpn {
        // currentProtocol.value is read when the callback runs, not when portraitToggleVpn is
        // called.
        val proto = if (isActive) model.currentProtocol.value else VpnProtocol.AUTO
        onStartServiceWithTimeout(proto)
    }
}

/**
 * Turning the switch on from off reads the selected server and calls either onShowWarning or
 * onConnect; anything else calls setAllTraffic(false) with onWriteConfigAndStart(proto) as its
 * callback. PortraitContent passes the Russia warning as onShowWarning and the general all-traffic
 * warning as onConnect, so neither branch starts a connection directly.
 */
private fun portraitSwitchChanged(
    checked: Boolean,
    isActive: Boolean,
    context: Context,
    onShowWarning: () -> Unit,
    onConnect: () -> Unit,
    model: MainViewModel,
    onWriteConfigAndStart: (VpnProtocol) -> Unit,
    proto: VpnProtocol
) {
    // checked && !isActive is the only way into the warning branch. A true value while already
    // active falls through to the disable call, as in the landscape handler.
    if (checked && !isActive) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val srv = prefs.getString("selected_server", "auto") ?: "auto"
        // Same rule as landscape: exactly "ru" or a "ru:" prefix. A null or missing value maps to
        // "auto", which does not count as Russian.
        val isRu = srv == RuServerCode || srv.startsWith("ru:")
        // A Russian server chosen by a user in Russia gets the warning instead of connecting
        if (!isRu || !isRussianUser(context)) onConnect()
        else onShowWarning()
    } else {
        model.setAllTraffic(false) { onWriteConfigAndStart(proto) }
    }
}

/**
 * Switches protocol and, for the permission request, reads currentProtocol.value at the moment the
 * callback runs.
 */
private fun portraitSwitchProtocol(
    model: MainViewModel,
    onStartServiceWithTimeout: (VpnProtocol) -> Unit
) {
    model.switchProtocol { onStartServiceWithTimeout(model.currentProtocol.value) }
}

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
    // The context serves string resources, preferences, TokenStore and the view intent started by
    // the upgrade button.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Read once and reused for the auto LED below.
    val ledAutoColor = AppTheme.palette.ledAuto
    // Computed outside the header row because the VLESS flag inside it depends on it. It is false
    // while connecting, so the regular VLESS LED blinks then; once connected with a null
    // transport, the index 8 LED takes over.
    val isVlessTransportMissing = currentProtocol == VpnProtocol.VLESS_REALITY && isConnected && (vpnState as? VpnState.Connected)?.transport == null
    // Header row: gear on the left, LED strip in the middle, user icon on the right, pushed apart
    // by SpaceBetween.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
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
        // The gear colour swings from accent to accentBright, 1250 ms each way, on the same
        // transition object as the pulse above.
        val gearColor by infiniteTransition.animateColor(
            initialValue = AppTheme.palette.accent,
            targetValue = AppTheme.palette.accentBright,
            animationSpec = infiniteRepeatable(
                animation = tween(1250, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "gearColor"
        )
        // sizeIn sets a minimum of layoutConfig.minTouchTarget, and size(56) is then fitted into
        // those constraints. The gear is therefore 56 dp unless the minimum is larger, in which
        // case the minimum wins. Unlike the landscape gear, it draws no focus border.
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
        // Auto mode is decided from protocol and isHotspotAvailable; it drives both the auto LED
        // and the protocol button label further down.
        val autoSelectMode = isAutoSelectMode(protocol, isHotspotAvailable)
        val isTrustTunnel =
            currentProtocol == VpnProtocol.TRUST_TUNNEL
        val isSshTunnel = currentProtocol == VpnProtocol.SSH_TUNNEL
        val isVlessReality = currentProtocol == VpnProtocol.VLESS_REALITY && !isVlessTransportMissing
        val isTrojan = currentProtocol == VpnProtocol.TROJAN
        val isCloakOpenVpn = currentProtocol == VpnProtocol.CLOAK_OPENVPN
        // True while connected or connecting; feeds the last LED.
        val isActive = isConnected || isConnecting
        val ledPulseInfinite = rememberInfiniteTransition(label = "leds")
        // The same 300 ms reverse blink as in landscape, shared by every LED in the strip.
        val ledAlpha by ledPulseInfinite.animateFloat(
            initialValue = 1.0f, targetValue = 0.2f,
            animationSpec = infiniteRepeatable(
                animation = tween(300, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "ledConnectShared"
        )
        // Here the LEDs run horizontally, 3 dp apart, in the same order and with the same indices
        // as the landscape column, including index 8 between the VLESS and Trojan LEDs.
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IndicatorLed(
                isConnected && autoSelectMode,
                isConnecting && autoSelectMode,
                ledAutoColor,
                signalLevel, 0, ledAlpha
            )
            // The danger colour replaces the normal one whenever isError is set for this protocol;
            // the trailing flag additionally needs isConnected.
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
            // The no-transport VLESS LED; it and the VLESS LED above are never lit together,
            // because isVlessReality excludes isVlessTransportMissing.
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
            // No per-protocol condition: on when connected, blinking when connecting.
            IndicatorLed(
                isConnected && isConnected,
                isConnecting,
                Color(0xFFFFD600),
                signalLevel, 6, ledAlpha
            )
            IndicatorLed(
                isActive, isConnecting,
                Color(0xFF00E5FF),
                signalLevel, 7, ledAlpha
            )
        }
        // Unlike the gear, the user icon box draws an accent border while isUserIconFocused is
        // true.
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
            // Glow is passed only in a steady connected state, 0 otherwise.
            UserIconButton(
                if (isConnected && !isConnecting && !isDisconnecting) glowProgress else 0f,
                isLicensed,
                onNavigateCabinet
            )
        }
    }
    // Below the header come the traffic bar, the optional plan name, the server info, then the
    // switch and logo row.
    TrafficBar(trafficState, uiScale, spacing, networkEnvInfo, ipState)
    val planDisplayName by viewModel.planDisplayName.collectAsState()
    // The plan name shows only for licensed users with a non-empty name, preceded by a 2 * spacing
    // gap.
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
    // Three parts weighted 0.65, 1 and 0.65: the left switch column, the logo and the right
    // all-traffic column. With 460 dp of width that gives 130, 200 and 130 dp.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The switches stack vertically with a 4 * spacing gap and are centred as a group.
        Column(
            modifier = Modifier.weight(0.65f),
            verticalArrangement = Arrangement.spacedBy((4 * spacing).dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val canUseDoubleVpn by viewModel.canUseDoubleVpn.collectAsState()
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
                    // The scaling is applied directly with graphicsLayer here, so drawing shrinks
                    // to 70 percent while the layout slot stays full size. The -6 dp offset pulls
                    // the switch up toward its label. Disabled while busy or locked.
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
            // Shown when isHotspotAvailable is true; it has no enabled argument, so it stays
            // active while busy or locked.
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
                    // The position follows isHotspotActive; each change calls toggleHotspot with
                    // openSystemHotspotSettings(context) as the callback.
                    Switch(
                        checked = isHotspotActive,
                        onCheckedChange = { hotspotVm.toggleHotspot { openSystemHotspotSettings(context) } },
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
        // wrapContentSize lets the logo keep its own size inside the weighted slot. The focus
        // border, applied after it, hugs the logo instead of the whole slot.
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
            // The click goes through portraitToggleVpn with isConnected || isConnecting as the
            // active flag. Start is enabled only when the screen is neither busy nor locked, and
            // protocol and transport are null unless vpnState is Connected.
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
                { portraitToggleVpn(isConnected || isConnecting, viewModel, onTapHintDismissed, onRequestVpnPermission) }
            )
            // Same visibility conditions and the same 30 dp by 56 dp absolute offset as the
            // landscape hint.
            if (showTapHint && !tapHintDismissed && !isConnected && !isConnecting) {
                TapHintOverlay(
                    Modifier
                        .align(Alignment.Center)
                        .absoluteOffset(30.dp, 56.dp)
                )
            }
        }
        // The right column holds only the all-traffic switch, centred vertically.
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
            // Unlike the other portrait switches, this one has its own focus requester, reports
            // focus changes and draws a rounded accent border while focused. Those modifiers come
            // after graphicsLayer, so the border is drawn at the scaled size. No enabled flag is
            // passed.
            Switch(
                checked = isAllTrafficOn,
                onCheckedChange = {
                    portraitSwitchChanged(
                        it, isAllTrafficOn, context, onShowRussiaAllTrafficWarning, onShowAllTrafficWarning,
                        viewModel, onRequestVpnPermission, currentProtocol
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
    // Status line; the timer follows only in the Connected state with non-empty text, drawn at
    // alpha 0.6 of the status colour.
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
        if (vpnState is VpnState.Connected && connectionTimer.isNotEmpty()) {
            Spacer(Modifier.width((8 * spacing).dp))
            Text(
                text = connectionTimer,
                color = statusColor.copy(alpha = 0.6f),
                fontSize = (16 * uiScale).sp
            )
        }
    }
    // The protocol button shares the hotspot condition. It shows AUTO whenever auto mode holds and
    // is marked transitioning during connect or disconnect.
    if (isHotspotAvailable) {
        Spacer(Modifier.height((4 * spacing).dp))
        ProtocolSwitchButton(
            if (isAutoSelectMode(protocol, isHotspotAvailable)) VpnProtocol.AUTO else currentProtocol,
            (vpnState as? VpnState.Connected)?.protocol,
            isConnecting || isDisconnecting,
            isSwitchLocked,
            { portraitSwitchProtocol(viewModel, onRequestVpnPermission) }
        )
    }
    // Key entry appears only without a license; it spans 85 percent of the width here, against 95
    // percent in landscape.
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
                // Keys shorter than 8 characters are ignored; the value checked is the licenseKey
                // parameter from the latest composition.
                if (licenseKey.length >= 8) {
                    viewModel.activateLicense(licenseKey)
                }
            },
            Modifier.fillMaxWidth(0.85f)
        )
    }
    // The upgrade button shares the !isLicensed condition with the key bar; licensed users get
    // only the spacer in the else branch.
    if (!isLicensed) {
        Spacer(Modifier.height((6 * spacing).dp))
        val shimmerTransition = rememberInfiniteTransition(label = "shimmer")
        // shimX runs from -1.5 to 2.5 over 3 s and restarts instead of reversing, so the highlight
        // always travels in one direction.
        val shimX by shimmerTransition.animateFloat(
            initialValue = -1.5f,
            targetValue = 2.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(3000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "shimX"
        )
        // The height is 48 * spacing, so it follows the spacing factor. clip comes before the
        // background and drawBehind, so both stay inside the 8 dp rounded shape.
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
                    // A new TokenStore is created on each click. When an access token exists, it
                    // is appended as a query parameter to the payments address; otherwise an
                    // address with a new=1 parameter is used.
                    val accessToken = TokenStore(context).accessToken
                    val url = if (accessToken != null) "https://vpnapp.example/spa/?token=" + accessToken + "#payments"
                    else "https://vpnapp.example/spa/?new=1#payments"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // NEW_TASK is added because starting an activity from a non-Activity context
                    // requires that flag, and the composition's context is not checked here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                .drawBehind {
                    // Diagonal highlight sweeping across the button
                    val width = size.width
                    val height = size.height
                    // Maps shimX onto pixels so the band starts fully past the left edge and ends
                    // past the right one. For a 200 by 48 px button, shimX -1.5 gives x = -420 and
                    // 2.5 gives x = 572.
                    val x = shimX * (width + height) - height
                    // The gradient runs from (x, height) to (x + 80, 0), a diagonal band 80 px
                    // wide along x. It is transparent at both ends with ink at 0.3 in the middle.
                    // The default clamp mode repeats the transparent ends outside that span, so
                    // only the band shows across the filled rect.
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
            // The padding scales with spacing, so the wrapContentWidth box grows to fit the label
            // plus 16 * spacing on each side.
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
        // Both branches end with the same 4 * spacing gap.
        Spacer(Modifier.height((4 * spacing).dp))
    }
}
