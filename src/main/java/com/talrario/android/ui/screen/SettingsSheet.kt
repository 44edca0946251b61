package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.talrario.android.R
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.viewmodel.SettingsViewModel

/** Settings opened by the main screen's gear button: the settings switches, one row each. */
@Composable
fun SettingsSheet(onDismiss: () -> Unit, viewModel: SettingsViewModel = hiltViewModel()) {
    val settings = viewModel.settings.collectAsState()
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.background(AppTheme.palette.surface, RoundedCornerShape(16.dp))
                .padding(16.dp).verticalScroll(rememberScrollState())
        ) {
            Text(stringResource(R.string.settings_title), color = AppTheme.palette.textPrimary)
            SettingRow(R.string.settings_auto_connect) { AutoConnectSwitch(viewModel, settings) }
            SettingRow(R.string.settings_always_on) { AlwaysOnToggle(viewModel, settings)() }
            SettingRow(R.string.settings_kill_switch) { KillSwitchToggle(viewModel, settings)() }
            SettingRow(R.string.settings_split_tunneling) { SplitTunnelingToggle(viewModel, settings)() }
            SettingRow(R.string.settings_messenger_bypass) { MessengerBypassAutoSwitch(viewModel, settings) }
            SettingRow(R.string.settings_effects) { EffectsSwitch(viewModel, settings) }
            SettingRow(R.string.settings_pattern_bg) { PatternBgSwitch(viewModel, settings) }
            SettingRow(R.string.settings_force_landscape) { ForceLandscapeSwitch(viewModel, context, settings) }
        }
    }
}

@Composable
private fun SettingRow(label: Int, switch: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), color = AppTheme.palette.textSecondary, modifier = Modifier.weight(1f))
        switch()
    }
}
