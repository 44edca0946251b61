package com.talrario.android.ui.screen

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.R
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.ui.component.FlameOverlay
import com.talrario.android.ui.component.MatryoshkaLogo
import com.talrario.android.ui.component.MyIpBar
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.viewmodel.MainViewModel

// Names the protocol LEDs and the protocol button show.
internal fun protocolLabel(protocol: VpnProtocol): String = when (protocol) {
    VpnProtocol.AUTO -> "АВТО"
    VpnProtocol.TRUST_TUNNEL -> "TrustTunnel"
    VpnProtocol.SSH_TUNNEL -> "SSH"
    VpnProtocol.CLOAK_OPENVPN -> "ОЛЬГА"
    VpnProtocol.VLESS_REALITY -> "VLESS"
    VpnProtocol.TROJAN -> "Trojan"
}

/** Account icon; [alpha] is the strength of the connected glow around it. */
@Composable
fun UserIconButton(alpha: Float, isLicensed: Boolean, onClick: () -> Unit) {
    val palette = AppTheme.palette
    val label = stringResource(R.string.account)
    Box(
        modifier = Modifier
            .size(44.dp)
            .border(2.dp, palette.accent.copy(alpha = alpha), CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        Text("👤", color = if (isLicensed) palette.accent else palette.textSecondary, fontSize = 22.sp)
    }
}

/** One protocol LED: lit when [on], pulsing with [blinkAlpha] while [blinking] or on an error. */
@Composable
fun IndicatorLed(
    on: Boolean,
    blinking: Boolean,
    color: Color,
    intensity: Double,
    index: Int,
    blinkAlpha: Float,
    errorWhileConnected: Boolean = false
) {
    val a = when {
        blinking || errorWhileConnected -> blinkAlpha
        on -> intensity.toFloat()
        else -> 0.15f
    }
    Box(Modifier.size(8.dp).alpha(a).background(color, CircleShape))
}

/** The start button: the logo (flame over it while connected), and the connected protocol under it. */
@Composable
fun LogoButton(
    isConnected: Boolean,
    isLogoActive: Boolean,
    continuousRotation: () -> Float,
    isAnimating: Boolean,
    iconAlpha: Float,
    isStartEnabled: Boolean,
    textScale: Float,
    connectedProtocol: VpnProtocol?,
    connectedTransport: String?,
    onStartClick: () -> Unit
) {
    val label = stringResource(R.string.connect_button)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(160.dp)
                .clickable(enabled = isStartEnabled, onClick = onStartClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center
        ) {
            MatryoshkaLogo(
                isGreen = isLogoActive,
                modifier = Modifier.size(160.dp),
                rotation = if (isAnimating) continuousRotation else { { 0f } }
            )
            if (isConnected || isAnimating) {
                FlameOverlay(connected = isConnected, intensity = 1f, connecting = isAnimating, size = 160.dp, modifier = Modifier.alpha(if (isConnected) iconAlpha else 1f))
            }
        }
        if (connectedProtocol != null) {
            val name = protocolLabel(connectedProtocol) + (connectedTransport?.let { " / $it" } ?: "")
            Text(name, color = AppTheme.palette.textSecondary, fontSize = (12 * textScale).sp)
        }
    }
}

/** "Tap to connect" hint pulsing next to the logo. */
@Composable
fun TapHintOverlay(modifier: Modifier) {
    val t = rememberInfiniteTransition(label = "tapHint")
    val a by t.animateFloat(0.4f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "tapHintAlpha")
    Text(
        stringResource(R.string.tap_hint),
        modifier = modifier.alpha(a),
        color = AppTheme.palette.accentText,
        fontSize = 12.sp
    )
}

private fun formatBytes(b: Long): String = when {
    b >= 1L shl 30 -> "%.1f ГБ".format(b / (1L shl 30).toDouble())
    else -> "%.0f МБ".format(b / (1L shl 20).toDouble())
}

/** Traffic used against the plan's limit, the network environment line and the "my IP" bar. */
@Composable
fun TrafficBar(
    trafficState: TrafficState,
    textScale: Float,
    spacingScale: Float,
    networkEnvInfo: String,
    myIpState: MainViewModel.MyIpState?
) {
    val palette = AppTheme.palette
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(vertical = (4 * spacingScale).dp)) {
        Text(
            if (trafficState.isPremium) stringResource(R.string.traffic_unlimited)
            else stringResource(R.string.traffic_used, formatBytes(trafficState.usedBytes), formatBytes(trafficState.limitBytes)),
            color = if (trafficState.isLimitExceeded) palette.danger else palette.textSecondary,
            fontSize = (12 * textScale).sp
        )
        if (networkEnvInfo.isNotEmpty()) {
            Spacer(Modifier.height((2 * spacingScale).dp))
            Text(networkEnvInfo, color = palette.textSecondary, fontSize = (11 * textScale).sp)
        }
        if (myIpState != null) {
            Spacer(Modifier.height((2 * spacingScale).dp))
            MyIpBar(myIpState)
        }
    }
}

/** Professional plans: shows the chosen protocol and cycles to the next one on tap. */
@Composable
fun ProtocolSwitchButton(
    currentProtocol: VpnProtocol,
    connectedProtocol: VpnProtocol?,
    isTransitioning: Boolean,
    isLocked: Boolean,
    onToggle: () -> Unit
) {
    val palette = AppTheme.palette
    val enabled = !isTransitioning && !isLocked
    Box(
        modifier = Modifier
            .border(1.dp, palette.accent.copy(alpha = if (enabled) 0.8f else 0.3f), RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        // In auto mode the protocol actually connected is shown beside AUTO.
        val text = if (currentProtocol == VpnProtocol.AUTO && connectedProtocol != null)
            "${protocolLabel(currentProtocol)} · ${protocolLabel(connectedProtocol)}" else protocolLabel(currentProtocol)
        Text(text, color = if (enabled) palette.accent else palette.textSecondary, fontWeight = FontWeight.SemiBold)
    }
}

/** Key field and activate button for users without a licence; the outcome goes to the snackbar. */
@Composable
fun InlineKeyActivationBar(
    licenseKey: String,
    activationState: String,
    snackbarHostState: SnackbarHostState,
    onLicenseKeyChange: (String) -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    LaunchedEffect(activationState) {
        when (activationState) {
            "success" -> snackbarHostState.showSnackbar(context.getString(R.string.activation_success))
            "error" -> snackbarHostState.showSnackbar(context.getString(R.string.activation_error))
        }
    }
    val palette = AppTheme.palette
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = licenseKey,
            onValueChange = onLicenseKeyChange,
            placeholder = { Text(stringResource(R.string.license_key_hint)) },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        Button(
            onClick = onActivate,
            enabled = activationState != "loading",
            colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.textOnAccent)
        ) { Text(stringResource(R.string.activate_button)) }
    }
}

/** Server name and exit address of the connected session, with the network location under it. */
@Composable
fun ServerInfoRow(
    vpnState: VpnState,
    textScale: Float,
    spacingScale: Float,
    visible: Boolean,
    viewModel: MainViewModel
) {
    val connected = vpnState as? VpnState.Connected
    if (!visible || connected == null) return
    val location by viewModel.networkLocationInfo.collectAsState()
    val palette = AppTheme.palette
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(vertical = (4 * spacingScale).dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(connected.serverName, color = palette.textPrimary, fontSize = (13 * textScale).sp, fontWeight = FontWeight.SemiBold)
            connected.ipAddress?.let {
                Spacer(Modifier.width((6 * spacingScale).dp))
                Text(it, color = palette.textSecondary, fontSize = (12 * textScale).sp)
            }
        }
        location?.let { Text(it, color = palette.textSecondary, fontSize = (11 * textScale).sp) }
    }
}
