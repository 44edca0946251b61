/*
 * Renders a compact switch bound to the always-on flag in the app settings. Its position comes
 * only from the settings state, and a tap just hands the new value to the view model.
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

internal class AlwaysOnToggle(
    private val viewModel: SettingsViewModel,
    private val settings: State<AppSettings>
) {
    @Composable
    operator fun invoke() {
        // Reading settings.value during composition subscribes to the state, so any settings
        // change recomposes the switch.
        Switch(
            checked = settings.value.alwaysOnEnabled,
            onCheckedChange = remember(viewModel) { { enabled: Boolean ->
                viewModel.setAlwaysOn(enabled)
            } },
            // Draws the switch at 70% of its normal size
            modifier = Modifier.graphicsLayer(remember<GraphicsLayerScope.() -> Unit> { {
                // Scaling in a graphics layer shrinks only the drawing, so the switch still takes
                // its full layout space.
                scaleX = 0.7f
                scaleY = 0.7f
            } }),
            colors = SwitchDefaults.colors(
                checkedThumbColor = AccentGreen,
                checkedTrackColor = AccentGreen.copy(alpha = 0.2f)
            )
        )
    }
}
