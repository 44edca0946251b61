/*
 * Draws the hotspot toggle and holds a helper that opens the system tethering screen. Each flip
 * calls toggleHotspot with a callback that opens system settings, and the view model decides
 * whether to run that callback. The switch's checked position comes only from isHotspotActive.
 */
package com.talrario.android.ui.screen

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.talrario.android.ui.viewmodel.HotspotViewModel

class HotspotSectionContent(
    private val hotspotViewModel: HotspotViewModel,
    private val context: Context,
    private val isHotspotActive: State<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                    val isEnabled = isHotspotActive.value
                    // This switch is never disabled. The new checked value passed to
                    // onCheckedChange is ignored, so toggleHotspot gets only the settings
                    // callback.
                    Switch(
                        checked = isEnabled,
                        onCheckedChange = { hotspotViewModel.toggleHotspot { openSystemHotspotSettings(context) } },
                        modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = AccentGreen,
                            checkedTrackColor = AccentGreen.copy(alpha = 0.2f)
                        )
                    )
    }
}

/**
 * Opens the system hotspot (tethering) settings for manual mode: the TetherSettings screen, or the
 * wireless settings when that screen is not there.
 */
fun openSystemHotspotSettings(context: Context) {
    try {
        // ACTION_MAIN with an explicit component targets the settings app's tethering activity
        // directly. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
        context.startActivity(Intent(Intent.ACTION_MAIN).apply {
            component = ComponentName("com.android.settings", "com.android.settings.TetherSettings")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    } catch (e: Exception) {
        // Any exception from the first start, such as ActivityNotFoundException when that activity
        // is absent, falls back to the general wireless settings. An exception thrown here is not
        // caught.
        context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
