package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.talrario.android.R
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.theme.ThemeMode
import com.talrario.android.ui.viewmodel.AppSettings
import com.talrario.android.ui.viewmodel.SettingsViewModel
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.CountryChoiceLabel
import java.util.Locale

/**
 * Settings opened by the main screen's gear button: server, protocol, theme, language, the
 * settings switches, the apps left out of the tunnel, the licence and the update check.
 */
@Composable
fun SettingsSheet(onDismiss: () -> Unit, onLicenseDeactivated: () -> Unit, viewModel: SettingsViewModel = hiltViewModel()) {
    val settings = viewModel.settings.collectAsState()
    val isPremium by viewModel.isPremium.collectAsState()
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val locale = LocalConfiguration.current.locales[0]
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.background(AppTheme.palette.surface, RoundedCornerShape(16.dp))
                .padding(16.dp).verticalScroll(scrollState)
        ) {
            Text(stringResource(R.string.settings_title), color = AppTheme.palette.textPrimary)
            ServerPicker(viewModel, settings.value, locale)
            ChoiceRow(R.string.settings_protocol, VpnProtocol.entries, settings.value.selectedProtocol, { protocolLabel(it) }, viewModel::setProtocol)
            ChoiceRow(R.string.settings_theme, ThemeMode.entries, settings.value.themeMode,
                { stringResource(if (it == ThemeMode.DARK) R.string.theme_dark else R.string.theme_light) }, viewModel::setThemeMode)
            // The language the app speaks (English on an English device until Russian is chosen); Russian otherwise.
            ChoiceRow(R.string.settings_language, listOf("ru", "en"), if (locale.language == "en") "en" else "ru",
                { stringResource(if (it == "ru") R.string.language_ru else R.string.language_en) }, viewModel::setLanguage)
            SettingRow(R.string.settings_auto_connect) { AutoConnectSwitch(viewModel, settings) }
            SettingRow(R.string.settings_always_on) { AlwaysOnToggle(viewModel, settings)() }
            SettingRow(R.string.settings_kill_switch) { KillSwitchToggle(viewModel, settings)() }
            SettingRow(R.string.settings_split_tunneling) { SplitTunnelingToggle(viewModel, settings)() }
            if (settings.value.splitTunnelingEnabled) ExcludedApps(viewModel)
            SettingRow(R.string.settings_messenger_bypass) { MessengerBypassAutoSwitch(viewModel, settings) }
            SettingRow(R.string.settings_effects) { EffectsSwitch(viewModel, settings) }
            SettingRow(R.string.settings_pattern_bg) { PatternBgSwitch(viewModel, settings) }
            SettingRow(R.string.settings_force_landscape) { ForceLandscapeSwitch(viewModel, context, settings) }
            if (isPremium) ActionText(R.string.license_deactivate) { viewModel.deactivateLicense(onLicenseDeactivated) }
            UpdateCheck(viewModel, scrollState)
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

/** A setting with a few values, on a line of their own: the chosen one in the accent colour; a tap stores the tapped one. */
@Composable
private fun <T> ChoiceRow(label: Int, values: List<T>, chosen: T, name: @Composable (T) -> String, onChoose: (T) -> Unit) {
    Text(stringResource(label), color = AppTheme.palette.textSecondary)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        values.forEach { value ->
            Text(name(value), color = if (value == chosen) AccentGreen else AppTheme.palette.textHint,
                modifier = Modifier.clickable { onChoose(value) }.padding(6.dp))
        }
    }
}

@Composable
private fun ActionText(label: Int, onClick: () -> Unit) {
    Text(stringResource(label), color = AccentGreen, modifier = Modifier.clickable(onClick = onClick).padding(vertical = 8.dp))
}

/** The server dropdown: "auto" and the backend's locations, a search field and each row's health marks. */
@Composable
private fun ServerPicker(viewModel: SettingsViewModel, settings: AppSettings, locale: Locale) {
    val locations by viewModel.serverLocations.collectAsState()
    val healthVersion by viewModel.healthDataVersion.collectAsState()
    val probeVersion by viewModel.probeVersion.collectAsState()
    val expanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.refreshHealthData() }
    LaunchedEffect(locations) { viewModel.probeServerReachability() }
    val unavailable = stringResource(R.string.server_unavailable)
    val countries = remember(locations, healthVersion, probeVersion, locale) {
        locations.map { loc ->
            val name = CountryChoiceLabel.label("${loc.countryCode}:${loc.city.orEmpty()}", locale)
            val dead = viewModel.isLocationDeadForRegion(loc) || viewModel.isLocationUnreachableFromDevice(loc)
            DisplayCountry(loc.code, flagOf(loc.countryCode), if (dead) "$name · $unavailable" else name, !dead)
        }
    }
    val all = listOf(DisplayCountry("auto", "\uD83C\uDF10", stringResource(R.string.server_auto), true)) + countries
    val shown = all.filter { it.label.contains(searchQuery.value, ignoreCase = true) }
    SettingRow(R.string.settings_server) {
        Text(all.firstOrNull { it.code == settings.selectedServer }?.label ?: settings.selectedServer, color = AccentGreen,
            modifier = Modifier.clickable { expanded.value = !expanded.value }.padding(6.dp))
    }
    if (!expanded.value) return
    OutlinedTextField(searchQuery.value, { searchQuery.value = it }, Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.server_search)) }, singleLine = true)
    val row = ServerDropdownItemContent(shown, settings.selectedServer, settings.selectedProtocol, healthVersion,
        viewModel::setSelectedServer, viewModel, expanded, searchQuery)
    val key = ServerDropdownItemKey({ (it as DisplayCountry).code }, shown)
    LazyColumn(Modifier.heightIn(max = 240.dp)) {
        items(shown.size, key = { key(it)!! }, contentType = ServerDropdownItemContentType(ServerDropdownDefaultKey, shown)) {
            with(row) { invoke(it) }
        }
    }
}

private fun flagOf(countryCode: String): String =
    countryCode.uppercase(Locale.ROOT).map { String(Character.toChars(0x1F1A5 + it.code)) }.joinToString("")

/** The installed apps, each with a check: the checked ones are left out of the tunnel. */
@Composable
private fun ExcludedApps(viewModel: SettingsViewModel) {
    val apps by viewModel.installedApps.collectAsState()
    val loading by viewModel.appsLoading.collectAsState()
    val excluded by viewModel.excludedApps.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadInstalledApps() }
    Text(stringResource(if (loading) R.string.apps_loading else R.string.settings_excluded_apps), color = AppTheme.palette.textHint)
    apps.forEach { app ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(remember(excluded) { viewModel.isAppExcluded(app.packageName) }, { viewModel.toggleAppExclusion(app.packageName) })
            Text(app.label, color = AppTheme.palette.textSecondary)
        }
    }
}

/** "Check for updates", its result, and the download when a newer version is offered. */
@Composable
private fun UpdateCheck(viewModel: SettingsViewModel, scrollState: ScrollState) {
    val check by viewModel.updateCheckState.collectAsState()
    val update by viewModel.updateState.collectAsState()
    LaunchedEffect(check) { if (check != "idle") ScrollSettingsToEnd(scrollState) }
    ActionText(R.string.update_check) { viewModel.checkForUpdate() }
    val offer = (update as? AppUpdateManager.UpdateState.Available)?.takeIf { check == "available" }
    when (check) {
        "checking" -> Text(stringResource(R.string.update_checking), color = AppTheme.palette.textHint)
        "upToDate" -> Text(stringResource(R.string.update_up_to_date), color = AppTheme.palette.textHint)
        "error" -> Text(stringResource(R.string.update_check_error), color = AppTheme.palette.danger)
    }
    if (offer != null) {
        Text(stringResource(R.string.update_dialog_version, offer.version), color = AppTheme.palette.textPrimary)
        ActionText(R.string.update_download) { viewModel.downloadAndInstallUpdate(offer.downloadUrl, offer.version, offer.sha256) }
    }
}
