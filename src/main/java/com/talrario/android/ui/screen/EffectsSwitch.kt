/*
 * Shows a scaled-down Material 3 switch for the effects setting, bound one way. The checked state
 * mirrors settings.value.effectsEnabled, and a toggle only forwards the requested value to
 * viewModel.setEffectsEnabled, which must update the settings State before the switch flips.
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
fun EffectsSwitch(viewModel: SettingsViewModel, settings: State<AppSettings>) {
    val effectsEnabled = settings.value.effectsEnabled
    val onCheckedChange = remember(viewModel) {
        { enabled: Boolean -> viewModel.setEffectsEnabled(enabled) }
    }
    // The 0.7 scale is applied at draw time in a graphics layer, so the switch still takes its
    // full unscaled layout size.
    val layer = remember {
        { s: GraphicsLayerScope -> s.scaleX = 0.7f; s.scaleY = 0.7f }
    }
    Switch(
        checked = effectsEnabled,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.graphicsLayer(layer),
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        )
    )
}
