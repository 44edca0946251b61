/*
 * Shows a scaled-down Material 3 switch for the auto-connect setting. Its checked position comes
 * only from settings.value.autoConnectEnabled, and a toggle calls viewModel.setAutoConnect, so the
 * switch moves only once the view model publishes new settings.
 */
package com.talrario.android.ui.screen

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import com.talrario.android.ui.viewmodel.AppSettings
import com.talrario.android.ui.viewmodel.SettingsViewModel

@Composable
fun AutoConnectSwitch(viewModel: SettingsViewModel, settings: State<AppSettings>) {
    // Reading the State here subscribes this composable, so it recomposes whenever the settings
    // change.
    val autoConnectEnabled = settings.value.autoConnectEnabled
    // Keyed on viewModel so that the callback instance stays the same across recompositions.
    val onCheckedChange = remember(viewModel) {
        { enabled: Boolean -> viewModel.setAutoConnect(enabled) }
    }
    val layer = remember {
        { s: GraphicsLayerScope -> s.scaleX = 0.7f; s.scaleY = 0.7f }
    }
    Switch(
        checked = autoConnectEnabled,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.graphicsLayer(layer),
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        )
    )
}
