/*
 * Draws a toggle for the double VPN setting, scaled to 0.7 of its size, as a composable lambda
 * object. It reads three State holders, so any change to them recomposes it, and it passes each
 * flip to MainViewModel.
 */
package com.talrario.android.ui.screen

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.talrario.android.ui.viewmodel.MainViewModel

class DoubleVpnToggleSectionContent(
    private val mainViewModel: MainViewModel,
    private val doubleVpnOn: State<Boolean>,
    private val isProcessing: State<Boolean>,
    private val isSwitchingProtocol: State<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                    val doubleEnabled = doubleVpnOn.value
                    // checked comes only from doubleVpnOn, so a tap calls setDoubleVpnEnabled and
                    // the thumb moves only once that state changes. While isProcessing or
                    // isSwitchingProtocol is true the switch takes no input.
                    Switch(
                        checked = doubleEnabled,
                        onCheckedChange = { mainViewModel.setDoubleVpnEnabled(it) },
                        modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f },
                        enabled = !isProcessing.value && !isSwitchingProtocol.value,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = AccentGreen,
                            checkedTrackColor = AccentGreen.copy(alpha = 0.2f)
                        )
                    )
    }
}
