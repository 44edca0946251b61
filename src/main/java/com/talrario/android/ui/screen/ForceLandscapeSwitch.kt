/*
 * Shows a scaled-down switch for the force-landscape setting. Besides saving the choice through
 * viewModel.setForceLandscape, it also sets the orientation of the Activity behind the given
 * context. The checked state is read from settings, while the orientation change happens at once
 * inside the callback, whenever the settings State updates.
 */
package com.talrario.android.ui.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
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
fun ForceLandscapeSwitch(viewModel: SettingsViewModel, context: Context, settings: State<AppSettings>) {
    val forceLandscape = settings.value.forceLandscape
    val onCheckedChange = remember<(Boolean) -> Unit>(viewModel, context) {
        { enabled: Boolean ->
            viewModel.setForceLandscape(enabled)
            // Apply the orientation to the hosting activity, if one is found
            var ctx: Context = context
            // Unwraps ContextWrapper layers until it reaches an Activity or a context that is not
            // a wrapper. If none of them is an Activity, the orientation step is skipped and only
            // the setting is saved.
            while (ctx is ContextWrapper && ctx !is Activity) {
                ctx = ctx.baseContext
            }
            ctx?.let { c ->
                if (c is Activity) {
                    c.requestedOrientation = if (enabled) {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        // Turning the switch off requests portrait rather than leaving the
                        // orientation unspecified.
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
        }
    }
    val layer = remember {
        { s: GraphicsLayerScope -> s.scaleX = 0.7f; s.scaleY = 0.7f }
    }
    Switch(
        checked = forceLandscape,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.graphicsLayer(layer),
        colors = SwitchDefaults.colors(
            checkedThumbColor = AccentGreen,
            checkedTrackColor = AccentGreen.copy(alpha = 0.2f),
        )
    )
}
