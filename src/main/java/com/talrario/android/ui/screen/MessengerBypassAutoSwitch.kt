/*
 * Shows a scaled-down Material 3 switch for messengerBypassAutoEnabled. The checked state is taken
 * from settings and each toggle is passed to viewModel.setMessengerBypassAuto. The switch keeps no
 * local state of its own.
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
fun MessengerBypassAutoSwitch(viewModel: SettingsViewModel, settings: State<AppSettings>) {
    val messengerBypassAutoEnabled = settings.value.messengerBypassAutoEnabled
    val onCheckedChange = remember(viewModel) {
        { enabled: Boolean -> viewModel.setMessengerBypassAuto(enabled) }
    }
    // Remembered without keys, so the same lambda is reused for as long as the composable stays in
    // the composition. It scales drawing to 0.7 on both axes and leaves the layout size unchanged.
    val layer = remember {
        { s: GraphicsLayerScope -> s.scaleX = 0.7f; s.scaleY = 0.7f }
    }
    Switch(
        checked = messengerBypassAutoEnabled,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.graphicsLayer(layer),
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        )
    )
}
