/*
 * Maps a two-state switch onto the string setting bgMode. Checked means bgMode is exactly
 * "pattern", and a toggle writes "pattern" or "matrix" through viewModel.setBgMode.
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
fun PatternBgSwitch(viewModel: SettingsViewModel, settings: State<AppSettings>) {
    // Any value other than "pattern", such as "matrix" or any other string, shows the switch as
    // off.
    val isPattern = settings.value.bgMode == "pattern"
    // Switching off always stores "matrix", so any other mode is replaced once the user toggles on
    // and back off.
    val onCheckedChange = remember(viewModel) {
        { toPattern: Boolean -> viewModel.setBgMode(if (toPattern) "pattern" else "matrix") }
    }
    val layer = remember {
        { s: GraphicsLayerScope -> s.scaleX = 0.7f; s.scaleY = 0.7f }
    }
    Switch(
        checked = isPattern,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.graphicsLayer(layer),
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        )
    )
}
