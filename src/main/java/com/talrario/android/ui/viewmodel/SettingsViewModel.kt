package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.LocaleList
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.config.ServerConfig
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.api.ServerEntryDto
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.service.PickerEndpoints
import com.talrario.android.service.ProtocolAvailabilityMap
import com.talrario.android.service.ServerHealthClient
import com.talrario.android.service.ServerLatencyCache
import com.talrario.android.service.UnreachableCache
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.ui.theme.ThemeMode
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.InstalledApp
import com.talrario.android.util.InstalledAppsProvider
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Screen-level state for settings, servers, split tunneling, license and updates. Every setter
 * writes SharedPreferences first and then copies the new value into the matching StateFlow, so the
 * flow and the stored value stay equal.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val licenseRepo: LicenseRepository,
    private val deviceSyncManager: DeviceSyncManager,
    private val appUpdateManager: AppUpdateManager,
    internal val api: TalrarioApi,
    private val serverHealthClient: ServerHealthClient
) : ViewModel() {

    companion object {
        private const val TAG = "SettingsViewModel"
        private const val THEME_SYNCED_KEY = "theme_synced"

        private fun codeForCountryName(name: String): String? =
            com.talrario.android.util.CountryCodes.codeForName(name)

        private fun defaultCityForCode(code: String): String? =
            com.talrario.android.util.CountryCodes.defaultCityForCode(code)
    }

    // Client-side protocol availability, used when no server health data is loaded yet.
    private val protocolAvailabilityMap = ProtocolAvailabilityMap(context)

    internal val prefs: SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = _settings

    private val _serverLocations = MutableStateFlow<List<ServerLocation>>(emptyList())
    val serverLocations: StateFlow<List<ServerLocation>> = _serverLocations.asStateFlow()

    private val _realCountryCodes = MutableStateFlow<Set<String>>(emptySet())
    val realCountryCodes: StateFlow<Set<String>> = _realCountryCodes.asStateFlow()

    private val _isPremium = MutableStateFlow(prefs.getBoolean("is_premium", false))
    val isPremium: StateFlow<Boolean> = _isPremium

    private val _activationState = MutableStateFlow("idle")
    val activationState: StateFlow<String> = _activationState.asStateFlow()

    // Split tunneling - excluded apps
    private val _excludedApps = MutableStateFlow(loadExcludedApps())
    val excludedApps: StateFlow<Set<String>> = _excludedApps.asStateFlow()

    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps: StateFlow<List<InstalledApp>> = _installedApps.asStateFlow()

    private val _appsLoading = MutableStateFlow(false)
    val appsLoading: StateFlow<Boolean> = _appsLoading.asStateFlow()

    // Initialize: load installed apps, fetch server list and health data, sync theme
    init {
        loadInstalledApps()
        fetchServersFromApi()
        viewModelScope.launch {
            serverHealthClient.getHealthData()
        }
        syncThemeWithAccount()
    }

    // Health data version counter — incremented when health data is refreshed,
    // so composables that read health data can trigger recomposition.
    private val _healthDataVersion = MutableStateFlow(0)
    val healthDataVersion: StateFlow<Int> = _healthDataVersion.asStateFlow()

    // TCP reachability probe of configured endpoints — measures whether THIS device
    // can open a connection to each server.
    private val _probing = MutableStateFlow(false)
    val probing: StateFlow<Boolean> = _probing.asStateFlow()
    // Incremented when a probe finishes, so composables reading cache results recompose.
    private val _probeVersion = MutableStateFlow(0)
    val probeVersion: StateFlow<Int> = _probeVersion.asStateFlow()

    // Probes are skipped unless this much time passed since the last one.
    @Volatile private var lastProbeAt: Long = 0L
    private val probeThrottleMs = 5 * 60 * 1000L

    private val _updateCheckState = MutableStateFlow("idle")
    val updateCheckState: StateFlow<String> = _updateCheckState.asStateFlow()
    val updateState: StateFlow<AppUpdateManager.UpdateState> = appUpdateManager.state

    /** Refresh premium state from SharedPreferences (call after license is loaded/deactivated). */
    fun refreshPremiumState() {
        _isPremium.value = prefs.getBoolean("is_premium", false)
    }

    /** Returns the cached plan name, or null if none is stored. */
    fun getCachedPlanName(): String? = prefs.getString("cached_plan_name", null)

    private fun loadSettings(): AppSettings {
        val protocol = try {
            // A stored name that no longer matches any enum value makes valueOf throw, and the
            // setting falls back to AUTO.
            VpnProtocol.valueOf(prefs.getString("protocol", VpnProtocol.AUTO.name) ?: VpnProtocol.AUTO.name)
        } catch (e: Throwable) {
            VpnProtocol.AUTO
        }
        val splitTunneling = prefs.getBoolean("split_tunneling", true)
        val alwaysOn = prefs.getBoolean("always_on", false)
        val killSwitch = prefs.getBoolean("kill_switch", false)
        val autoConnect = prefs.getBoolean("auto_connect", false)
        val messengerBypassAuto = prefs.getBoolean("messenger_bypass_auto", true)
        val language = prefs.getString("language", "ru") ?: "ru"
        val bgMode = prefs.getString("bg_mode", "matrix") ?: "matrix"
        val selectedServer = prefs.getString("selected_server", "auto") ?: "auto"
        val forceLandscape = prefs.getBoolean("force_landscape", false)
        val effectsEnabled = prefs.getBoolean("effects_enabled", true)
        val mode = ThemeMode.fromPref(prefs.getString("theme_mode", null))
        return AppSettings(protocol, splitTunneling, alwaysOn, killSwitch, autoConnect, messengerBypassAuto, language, bgMode, selectedServer, forceLandscape, effectsEnabled, mode)
    }

    fun setProtocol(p: VpnProtocol) {
        prefs.edit().putString("protocol", p.name).apply()
        _settings.value = _settings.value.copy(selectedProtocol = p)
    }

    fun setSplitTunneling(enabled: Boolean) {
        prefs.edit().putBoolean("split_tunneling", enabled).apply()
        _settings.value = _settings.value.copy(splitTunnelingEnabled = enabled)
    }

    fun setAlwaysOn(enabled: Boolean) {
        prefs.edit().putBoolean("always_on", enabled).apply()
        _settings.value = _settings.value.copy(alwaysOnEnabled = enabled)
    }

    fun setKillSwitch(enabled: Boolean) {
        prefs.edit().putBoolean("kill_switch", enabled).apply()
        _settings.value = _settings.value.copy(killSwitchEnabled = enabled)
    }

    fun setAutoConnect(enabled: Boolean) {
        prefs.edit().putBoolean("auto_connect", enabled).apply()
        _settings.value = _settings.value.copy(autoConnectEnabled = enabled)
    }

    fun setMessengerBypassAuto(enabled: Boolean) {
        prefs.edit().putBoolean("messenger_bypass_auto", enabled).apply()
        _settings.value = _settings.value.copy(messengerBypassAutoEnabled = enabled)
        // Start or stop the bypass service immediately
        if (enabled) {
            val intent = android.content.Intent(context, VpnForegroundService::class.java).apply {
                action = "com.talrario.android.ACTION_START_BYPASS"
            }
            // The service is started as a foreground service. It can throw when the app is not
            // allowed to start one, and that failure is only logged.
            try { context.startForegroundService(intent) } catch (e: Exception) {
                Log.w(TAG, "setMessengerBypassAuto: start bypass failed: ${e.message}")
            }
        } else {
            val intent = android.content.Intent(context, VpnForegroundService::class.java).apply {
                action = "com.talrario.android.ACTION_STOP_BYPASS"
            }
            // Stopping uses a plain startService with the stop action, so the service itself can
            // handle stopping.
            try { context.startService(intent) } catch (e: Exception) {
                Log.w(TAG, "setMessengerBypassAuto: stop bypass failed: ${e.message}")
            }
        }
    }

    fun setEffectsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("effects_enabled", enabled).apply()
        _settings.value = _settings.value.copy(effectsEnabled = enabled)
    }

    fun setThemeMode(mode: ThemeMode) {
        prefs.edit().putString("theme_mode", mode.prefValue()).apply()
        _settings.value = _settings.value.copy(themeMode = mode)
        pushThemeToAccount(mode)
    }

    // ── Account sync of the theme (cross-device) ──────────────────────────
    // Server preference is authoritative for the INITIAL state (e.g. a new
    // install adopts the theme already saved on the account). Local-wins only
    // for a pending push (local differs from last-synced) so an offline change
    // is not lost.
    private fun syncThemeWithAccount() {
        viewModelScope.launch {
            // A failure to read the token is treated the same as being logged out, and the theme
            // then stays local only.
            val token = runCatching { TokenStore(context).getAccessToken() }.getOrNull()
            if (token.isNullOrBlank()) return@launch // not logged in — local-only for now
            val local = _settings.value.themeMode
            val synced = prefs.getString(THEME_SYNCED_KEY, null)
            // Only "dark" or "light" count, compared after trimming and lowercasing. Any other
            // value, or a failed request, counts as no account preference, and then nothing
            // changes.
            val server = runCatching { api.getSettings() }.getOrNull()
                ?.data?.settings?.preferredTheme?.trim()?.lowercase()
                ?.takeIf { it == "dark" || it == "light" }
            when {
                // Offline local change last time — push it now.
                synced != null && synced != local.prefValue() -> pushThemeToAccount(local)
                // No pending push: adopt whatever the account has.
                server != null && server != local.prefValue() -> {
                    val mode = com.talrario.android.ui.theme.ThemeMode.fromPref(server)
                    // The theme and the synced marker are written together, so the next start sees
                    // no pending push.
                    prefs.edit().putString("theme_mode", mode.prefValue())
                        .putString(THEME_SYNCED_KEY, mode.prefValue()).apply()
                    _settings.value = _settings.value.copy(themeMode = mode)
                    Log.i(TAG, "theme: applied account preference $server")
                }
                // Initial / confirm: establish the account baseline silently.
                server != null -> prefs.edit().putString(THEME_SYNCED_KEY, server).apply()
            }
        }
    }

    private fun pushThemeToAccount(mode: com.talrario.android.ui.theme.ThemeMode) {
        viewModelScope.launch {
            pushThemeToAccount(mode, this@SettingsViewModel)
        }
    }

    private fun loadExcludedApps(): Set<String> {
        // The copy keeps the returned set apart from the instance held by SharedPreferences.
        return (prefs.getStringSet("excluded_apps", emptySet()) ?: emptySet()).toSet()
    }

    fun loadInstalledApps() {
        viewModelScope.launch {
            _appsLoading.value = true
            try {
                val apps = InstalledAppsProvider.getInstalledApps(context)
                _installedApps.value = apps
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load installed apps: ${e.message}", e)
            } finally {
                _appsLoading.value = false
            }
        }
    }

    // ── Dynamic server list from backend ──────────────────────────────────
    /**
     * Fetch the dynamic server list from the backend API.
     * Transforms the API server list into List<ServerLocation> for the UI.
     * On error the current list is kept.
     */
    private fun fetchServersFromApi() {
        viewModelScope.launch {
            try {
                val resp = api.getServers()
                if (!resp.success || resp.data == null) return@launch

                val servers = resp.data.servers
                buildServerLocations(servers)
                Log.i(TAG, "Fetched ${servers.size} servers from API")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch servers from API: ${e.message}")
            }
        }
    }

    /**
     * Group raw server entries into ServerLocation objects with real country+city names.
     * Each unique (country, city) pair becomes one group with all its endpoints.
     */
    private fun buildServerLocations(servers: List<ServerEntryDto>) {
        // City-aware grouping: unique country+city pairs
        val codes = mutableSetOf<String>()
        val groups = mutableMapOf<String, Triple<String, String?, MutableList<ServerEndpoint>>>()
        for (server in servers) {
            // Servers whose country name has no code are dropped, and they are not added to
            // realCountryCodes.
            val code = codeForCountryName(server.country) ?: continue
            codes.add(code)
            // A missing, blank or "null" city falls back to the country's default city.
            val city = server.city?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }
                ?: defaultCityForCode(code)
            // The group key is the code and the city joined by a colon. When there is no default
            // city either, the city is null and the key ends in ":null".
            val key = "$code:$city"
            val endpoint = ServerEndpoint(host = server.host, port = server.port, protocol = server.protocol)
            val existing = groups[key]
            if (existing != null) {
                existing.third.add(endpoint)
            } else {
                groups[key] = Triple(server.country, city, mutableListOf(endpoint))
            }
        }

        // Count how many city groups exist per country code
        val groupsPerCode = mutableMapOf<String, Int>()
        for ((key, _) in groups) {
            val code = key.substringBefore(":")
            groupsPerCode[code] = (groupsPerCode[code] ?: 0) + 1
        }
        val locations = mutableListOf<ServerLocation>()
        val addedCodes = mutableSetOf<String>()
        for ((key, triple) in groups) {
            val code = key.substringBefore(":")
            val (_, city, endpoints) = triple
            // A country with two or more city groups gets one entry per city, keyed "code:city". A
            // country with a single group keeps the plain code. For example, de:Berlin and
            // de:Frankfurt give two entries, while fi with one city gives the key "fi".
            val isMulti = (groupsPerCode[code] ?: 0) > 1
            if (isMulti) {
                // Multi-city: key is "code:city"
                val multiCode = "$code:$city"
                locations.add(
                    ServerLocation(
                        code = multiCode,
                        countryCode = code,
                        city = city,
                        serverCount = endpoints.size,
                        endpoints = endpoints
                    )
                )
            } else {
                // Single city for this country: use the plain country code as key
                if (code !in addedCodes) {
                    addedCodes.add(code)
                    locations.add(
                        ServerLocation(
                            code = code,
                            countryCode = code,
                            city = city,
                            serverCount = endpoints.size,
                            endpoints = endpoints
                        )
                    )
                }
            }
        }

        // The whole list is replaced at once, so the UI never sees a partly built list.
        _serverLocations.value = locations
        _realCountryCodes.value = codes
    }

    fun toggleAppExclusion(packageName: String) {
        val current = _excludedApps.value.toMutableSet()
        if (current.contains(packageName)) {
            current.remove(packageName)
        } else {
            current.add(packageName)
        }
        // A new set is stored every time rather than the one returned by prefs, because
        // SharedPreferences string sets must not be changed in place.
        prefs.edit().putStringSet("excluded_apps", current).apply()
        _excludedApps.value = current

        // Flag that the exclusion list changed so an active VPN can reconnect
        prefs.edit().putBoolean("exclusions_changed_reconnect", true).apply()
    }

    /**
     * Check if a given package is excluded from VPN.
     */
    fun isAppExcluded(packageName: String): Boolean {
        return _excludedApps.value.contains(packageName)
    }

    /**
     * Check if a protocol is available on a given server.
     * Uses server health data if available, falls back to the client-side availability map.
     *
     * @param serverIp the server's IP address
     * @param protocolName protocol key (vless, vless_reality, trusttunnel, trust_tunnel, trojan, cloak, cloak_openvpn, ssh_tunnel)
     * @return true if the protocol is available, false otherwise
     */
    fun isProtocolAvailableOnServer(serverIp: String, protocolName: String): Boolean {
        // Try server health data first (authoritative)
        if (serverHealthClient.hasData()) {
            // Once health data is loaded, its answer is final, and the local map is not consulted.
            return serverHealthClient.isProtocolAvailable(serverIp, protocolName)
        }

        // Fallback: client-side protocol availability map
        return when (protocolName) {
            "vless", "vless_reality" -> protocolAvailabilityMap.isAvailable(serverIp, VpnProtocol.VLESS_REALITY)
            "trusttunnel", "trust_tunnel" -> protocolAvailabilityMap.isAvailable(serverIp, VpnProtocol.TRUST_TUNNEL)
            "trojan" -> protocolAvailabilityMap.isAvailable(serverIp, VpnProtocol.TROJAN)
            "cloak", "cloak_openvpn" -> protocolAvailabilityMap.isAvailable(serverIp, VpnProtocol.CLOAK_OPENVPN)
            "ssh_tunnel" -> protocolAvailabilityMap.isAvailable(serverIp, VpnProtocol.SSH_TUNNEL)
            else -> true // unknown protocol — assume available
        }
    }

    /**
     * Check if the health data marks a server as dead for the region.
     *
     * Returns false when health data has not been loaded yet — no health data
     * should not mean "everything is dead".
     */
    fun isServerDeadForRegion(serverIp: String): Boolean {
        if (!serverHealthClient.hasData()) return false
        return serverHealthClient.isNodeDeadForRegion(serverIp)
    }

    fun isServerUnreachableFromDevice(countryCode: String): Boolean {
        // Strip city part for endpoint lookup.
        val cc = if (":" in countryCode) countryCode.substringBefore(":") else countryCode
        // Endpoint IPs are gathered from every city of the country, not only from the city that
        // was selected.
        val endpointIps = _serverLocations.value
            .asSequence()
            .filter { it.countryCode == cc }
            .flatMap { it.endpoints.asSequence() }
            .map { it.host }
            .toSet()
        // Endpoint IPs first, then the health client's IPs for this selection
        val ipsToCheck = endpointIps + serverHealthClient.ipsForSelection(countryCode)

        // The full selection code, which may include the city, is passed to the cache, while the
        // endpoint lookup used only the country part.
        return UnreachableCache.isCountryUnreachable(countryCode, ipsToCheck)
    }

    fun isLocationDeadForRegion(loc: ServerLocation): Boolean {
        if (!serverHealthClient.hasData()) return false
        if (loc.endpoints.isEmpty()) return false
        // A location counts as dead only when every endpoint is dead by health data for its own
        // protocol. An empty endpoint list, or no health data at all, gives false.
        return loc.endpoints.all { ep -> serverHealthClient.isServerDeadByHealth(ep.host, ep.protocol) }
    }

    fun isLocationUnreachableFromDevice(loc: ServerLocation): Boolean {
        // An empty location is never reported as unreachable.
        if (loc.endpoints.isEmpty()) return false
        // Unreachable only when every endpoint is marked unreachable and has no measured latency.
        return loc.endpoints.all { ep ->
            UnreachableCache.isEndpointUnreachable(ep.host, ep.port) &&
                ServerLatencyCache.latencyOf(ep.host) == null
        }
    }

    /**
     * Check if the health client reports a server's IP as blocked.
     */
    fun isServerBlocked(serverIp: String): Boolean {
        return serverHealthClient.isBlocked(serverIp)
    }

    /**
     * Get crowdsource success rate for a server+protocol pair.
     * Returns null if no crowdsource data is available.
     */
    fun getCrowdsourceRate(serverIp: String, protocolName: String): Float? {
        return serverHealthClient.getCrowdsourceRate(serverIp, protocolName)
    }

    /**
     * Get the set of country codes that have servers running the given protocol.
     * Returns null for AUTO or when no server maps to a country code.
     */
    fun getCountryCodesForProtocol(protocol: VpnProtocol): Set<String>? {
        if (protocol == VpnProtocol.AUTO) return null
        val servers = ServerConfig.allServers(protocol)
        val codes = mutableSetOf<String>()
        for (server in servers) {
            // The server name is tried first. The host table below is used only when the name has
            // no code.
            val code = getCountryCodeForServer(server)
            if (code != null) codes.add(code)
        }
        // An empty set becomes null, so callers read "no filter" rather than "no countries".
        return codes.ifEmpty { null }
    }

    /**
     * Map a VpnConfig to a country code for availability filtering.
     * Uses serverName if available, otherwise the server host.
     */
    private fun getCountryCodeForServer(config: com.talrario.android.domain.model.VpnConfig): String? {
        // serverName is the most reliable source if present
        com.talrario.android.util.CountryCodes
            .codeForServerName(config.serverName)?.let { return it }
        // Infer from server host IP → country code
        return when (config.serverHost) {
            "203.0.113.1" -> "ru"        // Russia
            "203.0.113.2" -> "rs"        // Serbia
            "203.0.113.3" -> "cz"        // Czech Republic
            "203.0.113.4" -> "hk"        // Hong Kong
            "203.0.113.5" -> "de"        // Germany
            "203.0.113.6" -> "de"        // Germany (second server)
            "203.0.113.7" -> "ru"        // Russia
            "203.0.113.8" -> "fi"        // Finland
            "203.0.113.9" -> "de"        // Germany
            "203.0.113.10" -> "nl"       // Netherlands
            "203.0.113.11" -> "ru"       // Russia
            "203.0.113.12" -> "sg"       // Singapore
            "203.0.113.13" -> "nl"       // Netherlands
            "203.0.113.14" -> "ro"       // Romania
            "203.0.113.15" -> "fi"       // Finland
            "203.0.113.16" -> "us"       // US
            else -> null
        }
    }

    /**
     * Map a country code (optionally "code:city") to a representative server IP.
     */
    fun getServerIpForCountry(countryCode: String): String? {
        val cc = if (":" in countryCode) countryCode.substringBefore(":") else countryCode
        return when (cc) {
            "de" -> "203.0.113.5"
            "nl" -> "203.0.113.10"
            "ru" -> "203.0.113.7"
            "fi" -> "203.0.113.15"
            "hk" -> "203.0.113.4"
            "cz" -> {
                // Every Czech location maps to the same node
                val city = if (":" in countryCode) countryCode.substringAfter(":") else null
                if (city != null && city.contains("Prague")) "203.0.113.3" else "203.0.113.3"
            }
            "us" -> "203.0.113.16"
            "sg" -> "203.0.113.12"
            "rs" -> "203.0.113.2"
            "ro" -> "203.0.113.14"
            else -> null
        }
    }

    /**
     * Convert VpnProtocol enum to health check protocol name.
     */
    fun protocolToHealthName(protocol: VpnProtocol): String = when (protocol) {
        VpnProtocol.VLESS_REALITY -> "vless"
        VpnProtocol.TRUST_TUNNEL -> "trusttunnel"
        VpnProtocol.TROJAN -> "trojan"
        VpnProtocol.CLOAK_OPENVPN -> "cloak"
        VpnProtocol.SSH_TUNNEL -> "ssh_tunnel"
        // AUTO is reported under the trusttunnel health name.
        VpnProtocol.AUTO -> "trusttunnel"
    }

    /**
     * Refresh health data from server and increment healthDataVersion.
     * Call on screen entry to ensure fresh data reaches composables.
     */
    fun refreshHealthData() {
        viewModelScope.launch {
            serverHealthClient.getHealthData()
            // The version is bumped even when the refresh fails, as long as getHealthData returns
            // without throwing.
            _healthDataVersion.value++
        }
    }

    /**
     * Probe TCP reachability of the configured server endpoints from THIS device.
     * Skipped while a probe is running or no locations are known; throttled by
     * probeThrottleMs (a skipped probe still bumps probeVersion).
     */
    fun probeServerReachability() {
        val locs = _serverLocations.value
        // The caller's thread reads and writes the _probing guard, but the coroutine only sets it
        // true later on IO. Two calls made close together can both pass this check.
        if (locs.isEmpty() || _probing.value) return
        // Monotonic milliseconds from nanoTime, so a change to the wall clock cannot shorten or
        // stretch the throttle.
        val now = System.nanoTime() / 1_000_000
        // The throttle applies only after the first probe, because lastProbeAt starts at 0. Inside
        // the 5-minute window (300000 ms) the probe is skipped, but probeVersion is still bumped
        // so readers of the cache recompose. For example, a call 120000 ms after the last probe
        // returns at once.
        if (lastProbeAt != 0L && now - lastProbeAt < probeThrottleMs) {
            _probeVersion.value++
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            _probing.value = true
            // The time is recorded when the probe starts, not when it ends. A probe that fails
            // still holds off the next one for the full throttle window.
            lastProbeAt = now
            try {
                // Endpoints that appear in several locations are probed once per host and port
                // pair.
                val endpoints = locs.flatMap { it.endpoints }.distinctBy { it.host to it.port }
                // At most 24 endpoints are probed concurrently.
                val sem = kotlinx.coroutines.sync.Semaphore(24)
                kotlinx.coroutines.coroutineScope {
                    probeEndpoints(this, endpoints, sem, this@SettingsViewModel)
                }
            } catch (e: Exception) {
                Log.w(TAG, "probeServerReachability failed: ${e.message}")
            } finally {
                // Runs on success and on failure, so the probing flag always clears and observers
                // always see a new probeVersion.
                _probing.value = false
                _probeVersion.value++
            }
        }
    }

    /** TCP-connect RTT to [host]:[port] in ms, or null when unreachable within [timeoutMs]. */
    internal fun tcpProbeMillis(host: String, port: Int, timeoutMs: Int): Long? {
        return try {
            val start = System.nanoTime()
            // The time measured covers DNS resolution of the host plus the TCP handshake. Any
            // exception, including a timeout, gives null.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            ((System.nanoTime() - start) / 1_000_000L)
        } catch (e: Exception) {
            null
        }
    }

    fun setLanguage(lang: String) {
        prefs.edit().putString("language", lang).apply()
        _settings.value = _settings.value.copy(language = lang)
        // Use Android 13+ per-app locale API for instant switching without recreate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val localeManager = context.getSystemService(android.app.LocaleManager::class.java)
            // Below Android 13 only the stored preference and the flow change here, and the app
            // locale is not set.
            localeManager?.applicationLocales = LocaleList.forLanguageTags(lang)
        }
    }

    fun setBgMode(mode: String) {
        prefs.edit().putString("bg_mode", mode).apply()
        _settings.value = _settings.value.copy(bgMode = mode)
    }

    fun setForceLandscape(enabled: Boolean) {
        prefs.edit().putBoolean("force_landscape", enabled).apply()
        _settings.value = _settings.value.copy(forceLandscape = enabled)
    }

    fun setSelectedServer(server: String) {
        // The previous value is read before the write, so the reconnect flag is set only on a real
        // change.
        val previousServer = prefs.getString("selected_server", "auto") ?: "auto"
        // commit() so the selection is persisted synchronously.
        prefs.edit().putString("selected_server", server).commit()
        // Save the connect endpoints of the tapped location, in their listed order.
        val endpoints = _serverLocations.value.firstOrNull { it.code == server }
            ?.endpoints
            ?.map { PickerEndpoints.Endpoint(it.host, it.port, it.protocol) }
            ?: emptyList()
        PickerEndpoints.save(prefs, server, endpoints)
        _settings.value = _settings.value.copy(selectedServer = server)
        // Signal the service to reconnect to the new server; commit() so the flag
        // is persisted synchronously.
        if (server != previousServer) {
            // The flag is set but never cleared here. Something else has to reset it after the
            // reconnect.
            prefs.edit().putBoolean("server_changed_reconnect", true).commit()
        }
    }

    fun activateLicense(key: String) {
        // Strip everything except A-Z/0-9 then format in dash-separated groups of 4
        val clean = key.replace(Regex("[^A-Za-z0-9]"), "").uppercase()
        Log.i(TAG, "activateLicense called (${clean.length} chars)")

        // Must have at least 8 characters to be a valid license key
        if (clean.length < 8) {
            Log.w(TAG, "Key too short (${clean.length} < 8), ignoring")
            return
        }

        // Groups of 4 characters, and the last group may be shorter. For example, 10 characters
        // give "ABCD-EFGH-IJ".
        val formatted = clean.chunked(4).joinToString("-")

        viewModelScope.launch {
            _activationState.value = "loading"
            try {
                // Activate via the license repository
                val result = licenseRepo.activateLicense(formatted)
                if (result.isSuccess) {
                    val licenseInfo = result.getOrNull()

                    // A successful result with no info is treated as the FREE plan, which also
                    // gives an empty plan name.
                    val planType = licenseInfo?.planType ?: PlanType.FREE
                    val isPrem = planType.isPremium
                    val planName = when (planType) {
                        PlanType.BASIC -> "БАЗОВЫЙ"
                        PlanType.STANDARD -> "СТАНДАРТНЫЙ"
                        PlanType.OPTIMAL -> "ОПТИМАЛЬНЫЙ"
                        PlanType.PRO, PlanType.PROFESSIONAL -> "ПРОФИ"
                        PlanType.BUSINESS -> "БИЗНЕС"
                        PlanType.CORPORATE -> "КОРПОРАТИВНЫЙ"
                        else -> ""
                    }

                    prefs.edit()
                        .putBoolean("is_premium", isPrem)
                        .putString("cached_plan_type", planType.storageKey)
                        .putString("cached_plan_name", planName)
                        .apply()
                    _isPremium.value = isPrem
                    _activationState.value = "success"

                    // Register the device, then start background poll so remote commands are picked up
                    try {
                        // startPolling is reached only when registerDevice does not throw. A
                        // failure in either call still leaves activation marked as a success.
                        deviceSyncManager.registerDevice(formatted)
                        deviceSyncManager.startPolling(formatted)
                    } catch (e: Exception) { /* device sync errors are ignored */ }

                    // Auto-connect VPN after successful activation
                    if (VpnForegroundService.globalVpnState.value !is com.talrario.android.domain.model.VpnState.Connected) {
                        Log.i(TAG, "Auto-connecting VPN after license activation")
                        val connectIntent = android.content.Intent(context, VpnForegroundService::class.java).apply {
                            action = "com.talrario.android.ACTION_CONNECT"
                            putExtra("extra_protocol", VpnProtocol.AUTO.name)
                            putExtra("extra_all_traffic", false)
                        }
                        // This call is not inside its own try block, so a failure here falls to
                        // the outer catch. The state then shows "error" even though the license is
                        // already saved.
                        context.startForegroundService(connectIntent)
                    }
                } else {
                    _activationState.value = "error"
                }
                // Success or a failed result is shown for 1.5 s before the state returns to
                // "idle". An exception is shown for 1.2 s.
                delay(1500)
                _activationState.value = "idle"
            } catch (e: Exception) {
                Log.e(TAG, "License activation error: ${e.message}", e)
                _activationState.value = "error"
                delay(1200)
                _activationState.value = "idle"
            }
        }
    }

    /**
     * Deactivate the current license and clear premium state.
     * Also requests a VPN disconnect via the "vpn_disconnect_requested" preference.
     */
    fun deactivateLicense(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            Log.i(TAG, "Deactivating license")

            // Clear cached license info; failures are ignored
            runCatching { licenseRepo.clearCache() }

            // Reset local state immediately
            prefs.edit()
                .putBoolean("is_premium", false)
                .putString("cached_plan_type", PlanType.FREE.storageKey)
                .putString("cached_plan_name", "")
                .putString("selected_server", "auto")
                .putBoolean("vpn_disconnect_requested", true)
                .apply()
            _isPremium.value = false
            _settings.value = _settings.value.copy(selectedServer = "auto")

            Log.i(TAG, "License deactivated, VPN disconnect requested")
            // Runs after the pref writes are queued with apply(), which does not wait for the disk
            // write.
            onComplete?.invoke()
        }
    }

    fun checkForUpdate() {
        viewModelScope.launch {
            _updateCheckState.value = "checking"
            try {
                appUpdateManager.checkForUpdate()
                // The result is read from the manager's state after checkForUpdate returns, so it
                // reflects the latest outcome of the check.
                val state = appUpdateManager.state.value
                val result = when (state) {
                    is AppUpdateManager.UpdateState.Available,
                    is AppUpdateManager.UpdateState.Mandatory -> "available"
                    is AppUpdateManager.UpdateState.Unreachable,
                    is AppUpdateManager.UpdateState.Error -> "error"
                    else -> "upToDate"
                }
                _updateCheckState.value = result
                // An available update is kept on screen. "error" is held for 4 s when it comes
                // from the manager's state, or 3 s when checkForUpdate throws, and "upToDate" is
                // held for 4 s, before returning to "idle".
                if (result == "available") {
                    // Don't reset — keep "available" until the user acts on it.
                    return@launch
                }
                delay(4000)
            } catch (e: Exception) {
                Log.w(TAG, "Update check failed: ${e.message}")
                _updateCheckState.value = "error"
                delay(3000)
            }
            _updateCheckState.value = "idle"
        }
    }

    fun downloadAndInstallUpdate(downloadUrl: String, version: String, sha256: String? = null) {
        appUpdateManager.downloadAndInstall(downloadUrl, version, sha256)
    }

    fun installUpdate() {
        appUpdateManager.installUpdate()
    }

    // No server is treated as UDP-only.
    fun isServerUdpOnly(serverIp: String): Boolean = false
}
