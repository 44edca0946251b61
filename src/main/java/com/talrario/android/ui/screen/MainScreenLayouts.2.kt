package com.talrario.android.ui.screen

import android.content.Context
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.tv.tvFocusReporter
import com.talrario.android.ui.viewmodel.MainViewModel

@Composable
private fun TvScaledSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    colors: SwitchColors
) {
    // One source is shared so the focus reporter sees the Switch's own interactions.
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

private val RuServerCode = "ru"

private fun portraitToggleVpn(
    isActive: Boolean,
    model: MainViewModel,
    onBeforeToggle: () -> Unit,
    onStartServiceWithTimeout: (VpnProtocol) -> Unit
) {
    // Runs before the toggle so its effects are in place when the callback fires.
    onBeforeToggle()
    model.toggleVpn {
        // An active VPN restarts on its current protocol; an inactive one starts with AUTO.
        val proto = if (isActive) model.currentProtocol.value else VpnProtocol.AUTO
        onStartServiceWithTimeout(proto)
    }
}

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
    // Only an off-to-on change while not active checks the server; every other change, including
    // turning off, goes to the else branch.
    if (checked && !isActive) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // A missing or null preference counts as "auto", so it never matches the Russian check.
        val srv = prefs.getString("selected_server", "auto") ?: "auto"
        // Matches the bare "ru" code or any entry prefixed "ru:".
        val isRu = srv == RuServerCode || srv.startsWith("ru:")
        // A Russian server chosen by a user in Russia gets the warning instead of connecting
        if (!isRu || !isRussianUser(context)) onConnect()
        else onShowWarning()
    } else {
        // Traffic mode is cleared before the config is written, so the restart uses the
        // non-all-traffic setting with the given protocol.
        model.setAllTraffic(false) { onWriteConfigAndStart(proto) }
    }
}

private fun portraitSwitchProtocol(
    model: MainViewModel,
    onStartServiceWithTimeout: (VpnProtocol) -> Unit
) {
    model.switchProtocol { onStartServiceWithTimeout(model.currentProtocol.value) }
}
