package com.talrario.android.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.VpnService
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.ui.eula.EulaPrefs
import com.talrario.android.ui.oauth.OAuthLauncher
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.theme.ThemePrefs
import com.talrario.android.util.DeviceType
import com.talrario.android.util.DeviceTypeDetector
import com.talrario.android.util.ReferralLink

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Single Activity entry point — hosts the entire Compose UI tree.
 *
 *   - [TalraRioNavHost] receives [onRequestVpnPermission] wired to [VpnForegroundService]
 *   - Permission result launcher handles the system VpnService.prepare() dialog
 *   - Adaptive orientation based on device type
 */
@AndroidEntryPoint(androidx.activity.ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    // Live observer for ThemePrefs changes — re-syncs AppTheme in-place so the
    // Compose tree picks up a theme toggle without recreating the activity.
    private var themePrefsListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener? = null

    // SSO login launcher (Custom Tab + deep link result)
    val oauthLauncher: OAuthLauncher by lazy { OAuthLauncher(this) }

    // Relay OAuth result to Compose via a SharedFlow
    internal val _oauthResult = kotlinx.coroutines.flow.MutableSharedFlow<OAuthLauncher.OAuthResult>(extraBufferCapacity = 1)
    val oauthResult: kotlinx.coroutines.flow.SharedFlow<OAuthLauncher.OAuthResult> = _oauthResult.asSharedFlow()


    // Whether the VPN was active when an OAuth login was started
    internal var vpnWasConnectedBeforeOAuth = false

    // Protocol stored at request time so the result launcher knows which was chosen
    var pendingProtocol: VpnProtocol = VpnProtocol.AUTO

    // True while the consent dialog was launched by requestVpnPermission (a Connect request)
    private var vpnConnectPending = false


    // Result launcher for the system-level VPN permission dialog.
    // When the user approves, the VPN tunnel starts automatically.
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        Log.i(TAG, "VPN permission result: ${result.resultCode} (OK=${RESULT_OK})")
        val connectRequested = vpnConnectPending
        vpnConnectPending = false
        if (result.resultCode == RESULT_OK) {
            // pendingProtocol is used only when requestVpnPermission launched this dialog;
            // a pre-request approval falls back to bypass mode.
            val protocol = pendingProtocol.takeIf { connectRequested } ?: run {
                // Pre-request path: no pending connect, fallback to plain bypass.
                maybeStartBypass()
                null
            }
            if (protocol != null) startVpnService(protocol)
        } else {
            Log.w(TAG, "VPN permission denied by user")
        }
        // TV: after the system dialog closes Compose may have lost focus;
        // re-acquire it so D-pad input keeps working.
        window.decorView.post {
            if (DeviceTypeDetector.detect(this) == DeviceType.TV) {
                restoreTvFocus()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logo splash screen. Wrapped in try-catch; if it fails, the app
        // starts without the splash.
        try { installSplashScreen() } catch (e: Exception) {
            Log.w(TAG, "Splash screen unavailable (Android 8?): ${e.message}")
        }
        // The splash screen must be installed before super.onCreate, so this order has to stay.
        super.onCreate(savedInstanceState)

        // Orphan activity guard: a launcher intent on top of an existing task
        if (!isTaskRoot &&
            intent.hasCategory(android.content.Intent.CATEGORY_LAUNCHER) &&
            intent.action == android.content.Intent.ACTION_MAIN) {
            finish()
            return
        }

        try {
            enableEdgeToEdge()
        } catch (e: Exception) {
            Log.w(TAG, "enableEdgeToEdge unavailable: ${e.message}")
        }

        // 1. Sync AppTheme before the first Compose frame.
        AppTheme.syncFrom(this)

        // 2. Match window background to the selected theme.
        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(ThemePrefs.windowBackgroundColor(this)))

        // 3. Dynamic status-bar / nav-bar icon contrast based on theme.
        applySystemBarsAppearance()

        setupOrientation()

        // Transparent status bar so gradient headers flow behind it.
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        // Cutout support — if device has notch, let content area extend behind it.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val lp = window.attributes
                lp.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = lp
            }
        } catch (e: Exception) {
            Log.w(TAG, "layoutInDisplayCutoutMode unavailable: ${e.message}")
        }

        // Bind the OAuth launcher so the ActivityResultLauncher is ready
        oauthLauncher.bind()

        // Collect OAuth results — auto-reconnect VPN after successful login
        lifecycleScope.launch {
            oauthLauncher.result.collect { result ->
                Log.i(TAG, "OAuthLauncher result: $result")
                _oauthResult.emit(result)
                // The flag is read after emitting, so Compose sees the result first; a cancelled
                // or failed login leaves the flag set until the next launchOAuth recomputes it.
                if (result is OAuthLauncher.OAuthResult.Success && vpnWasConnectedBeforeOAuth) {
                    // VPN was disconnected before Custom Tab opened; re-connect now.
                    resumeVpnAfterOAuth()
                }
            }
        }

        setContent {
            TalraRioNavHost(
                onRequestVpnPermission = { protocol ->
                    requestVpnPermission(protocol)
                },
                onLaunchOAuth = { provider ->
                    launchOAuth(provider)
                },
                onEulaAccepted = {
                    preRequestVpnPermission()
                    maybeStartBypass()
                },
            )
        }

        setupTvFocus()

        // VPN permission and bypass autostart wait until the EULA is accepted.
        if (EulaPrefs.isAccepted(this)) {
            preRequestVpnPermission()
            maybeStartBypass()
        } else {
            Log.i(TAG, "EULA not accepted yet — deferring VPN pre-request + bypass autostart until acceptance")
        }

        // Handles OAuth callbacks and talrario://ref?code=XXXX referral deep links.
        handleOAuthDeepLink(intent)
    }

    /**
     * Start [VpnForegroundService] in bypass mode (no VPN tunnel) when the
     * system has already granted VPN consent, the VPN is disconnected,
     * AND the user has not opted out via Settings (messenger_bypass_auto=false).
     */
    private fun maybeStartBypass() {
        try {
            // A non-null prepare intent means consent is missing; bypass never triggers the dialog
            // itself, leaving that to preRequestVpnPermission.
            if (VpnService.prepare(this) != null) return
            val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // Honour Settings toggle — default ON, opt-out allowed.
            if (!prefs.getBoolean("messenger_bypass_auto", true)) {
                Log.i(TAG, "maybeStartBypass: messenger_bypass_auto is OFF — skipping")
                return
            }
            val currentState = com.talrario.android.service.VpnForegroundService.globalVpnState.value
            // Connecting, Connected and other states are left alone, so an active tunnel is never
            // replaced by bypass mode.
            if (currentState is com.talrario.android.domain.model.VpnState.Disconnected) {
                Log.i(TAG, "maybeStartBypass: VPN off + consent granted → ACTION_START_BYPASS")
                val intent = Intent(this, VpnForegroundService::class.java).apply {
                    action = "com.talrario.android.ACTION_START_BYPASS"
                }
                startForegroundService(intent)
            }
        } catch (e: Exception) {
            Log.w(TAG, "maybeStartBypass failed: ${e.message}")
        }
    }

    // Replay handleOAuthDeepLink on every new intent so the OAuthLauncher
    // can pick up the auth state.
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Updating the activity intent keeps getIntent() consistent with the deep link being
        // handled.
        setIntent(intent)
        handleOAuthDeepLink(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Avoid leaking the SharedPreferences listener (and the Activity ref it holds).
        themePrefsListener?.let {
            // runCatching keeps a failure here from blocking the oauthLauncher unbind below.
            runCatching { ThemePrefs.prefs(this).unregisterOnSharedPreferenceChangeListener(it) }
        }
        themePrefsListener = null
        oauthLauncher.unbind()
    }

    /**
     * Theme-aware status / nav bar icons. In light theme we want DARK icons on a
     * light bar; in dark theme LIGHT icons on a dark bar.
     */
    private fun applySystemBarsAppearance() {
        val isDark = ThemePrefs.isDarkNow(this)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = !isDark
        controller.isAppearanceLightNavigationBars = !isDark
    }

    /**
     * Register a SharedPreferences listener that re-syncs AppTheme whenever
     * "theme_mode" changes (or the prefs are cleared), and re-runs
     * [applySystemBarsAppearance] so the status/nav bar icons follow the chosen theme.
     */
    private fun observeThemePreference() {
        val prefs = ThemePrefs.prefs(this)
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "theme_mode") {
                AppTheme.syncFrom(this)
                applySystemBarsAppearance()
                // This registers a fresh listener on every matching change and overwrites
                // themePrefsListener, so onDestroy unregisters only the newest one. It is called
                // nowhere else in this class.
                observeThemePreference()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        themePrefsListener = listener
    }

    /**
     * TV: Compose may lose focus while a system dialog is shown —
     * restore it on window focus regain.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && DeviceTypeDetector.detect(this) == DeviceType.TV) {
            Log.i(TAG, "Window focus regained on TV, restoring Compose focus")
            restoreTvFocus()
        }
    }

    /**
     * Disconnect VPN, open OAuth Custom Tab in system browser.
     * VPN will be auto-restored after OAuth success.
     */
    fun launchOAuth(provider: String) {
        Log.i(TAG, "launchOAuth: provider=$provider")

        // Remember if VPN was active so we can auto-reconnect after login
        val currentState = com.talrario.android.service.VpnForegroundService.globalVpnState.value
        // Connecting counts as active, so a half-started tunnel is also torn down before login and
        // restored afterwards.
        vpnWasConnectedBeforeOAuth = currentState is VpnState.Connected
                || currentState is VpnState.Connecting

        if (vpnWasConnectedBeforeOAuth) {
            Log.i(TAG, "launchOAuth: disconnecting VPN before OAuth")
            val disconnectIntent = Intent(this, VpnForegroundService::class.java).apply {
                action = "com.talrario.android.ACTION_DISCONNECT"
            }
            startService(disconnectIntent)
            // Small delay to let the system tear down the tunnel before opening Custom Tab
            window.decorView.postDelayed({ oauthLauncher.launch(provider) }, 500)
        } else {
            oauthLauncher.launch(provider)
        }
    }

    /**
     * Check VPN permission and start the service if already granted.
     * If not, request VPN permission from the system.
     *
     * @param protocol VPN protocol to use
     */
    fun requestVpnPermission(protocol: VpnProtocol = VpnProtocol.AUTO) {
        Log.i(TAG, "requestVpnPermission: protocol=$protocol")
        pendingProtocol = protocol

        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) {
            // Permission already granted — start immediately
            startVpnService(protocol)
        } else {
            // Need to show system dialog
            vpnConnectPending = true
            vpnPermissionLauncher.launch(prepareIntent)
        }
    }

    /**
     * Delegates the intent to [OAuthLauncher]; if it was consumed, the activity
     * intent is replaced with a plain one. Otherwise captures a referral code from
     * `talrario://ref?code=...` (or a `/register` link) and persists it for the
     * registration screen pre-fill.
     */
    private fun handleOAuthDeepLink(intent: Intent?) {
        // OAuth callbacks take precedence; a consumed intent is never inspected for a referral
        // code.
        if (oauthLauncher.handleIntent(intent)) {
            // Drop the consumed deep link so it is not replayed.
            setIntent(Intent(this, MainActivity::class.java))
            return
        }

        val data = intent?.data ?: return
        val referralCode = when {
            data.scheme == "talrario" && data.host == "ref" -> data.getQueryParameter("code")
            // Any link whose path starts with /register is accepted regardless of scheme or host;
            // parsing the code is left to ReferralLink.
            data.path?.startsWith("/register") == true -> ReferralLink.codeFrom(data.toString())
            else -> null
        }
        if (referralCode.isNullOrBlank()) return

        val sanitized = referralCode.uppercase()
        // The pattern is checked on the raw code, not the uppercased one; the character class
        // accepts both cases, so "ab12" passes and "AB12" is stored. Codes shorter than 4 or
        // longer than 16 characters, or with any other character, are dropped without a log line.
        if (!referralCode.matches(Regex("[A-Za-z0-9]{4,16}"))) return
        getSharedPreferences("app_settings", MODE_PRIVATE)
            .edit()
            .putString("pending_ref_code", sanitized)
            .apply()
        Log.i(TAG, "Referral code captured from deep link: $sanitized")
    }

    /**
     * Auto-reconnect: called after successful OAuth login.
     * Waits 4 seconds, then requests VPN permission and starts the tunnel.
     */
    internal fun resumeVpnAfterOAuth() {
        Log.i(TAG, "resumeVpnAfterOAuth: restoring VPN")
        vpnWasConnectedBeforeOAuth = false
        // The 4 s delay runs requestVpnPermission, which overwrites pendingProtocol with the same
        // value and may show the system consent dialog again if consent was revoked meanwhile.
        window.decorView.postDelayed({ requestVpnPermission(pendingProtocol) }, 4000)
    }

    /**
     * Actually start the [VpnForegroundService] with the given protocol.
     */
    private fun startVpnService(protocol: VpnProtocol) {
        Log.i(TAG, "startVpnService: protocol=$protocol")
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Only PROFESSIONAL plans may pick a protocol; everyone else gets AUTO.
        val plan = com.talrario.android.domain.model.PlanCache.read(prefs)
        // Non-professional plans always send AUTO, so a protocol chosen in the UI is ignored for
        // them without any feedback.
        val effectiveProtocol = if (plan.isProfessional) protocol else VpnProtocol.AUTO
        val serviceIntent = Intent(this, VpnForegroundService::class.java).apply {
            action = "com.talrario.android.ACTION_CONNECT"
            putExtra("extra_protocol", effectiveProtocol.name)
            putExtra("extra_all_traffic", prefs.getBoolean("all_traffic", false))
            // Flag a manually chosen protocol on a Professional account.
            if (plan.isProfessional && effectiveProtocol != VpnProtocol.AUTO) {
                putExtra(
                    "EXTRA_MANUAL_PROTOCOL_SWITCH", true
                )
            }
        }
        startForegroundService(serviceIntent)

        // TV: the system's VPN consent dialog may steal focus from Compose.
        // Re-acquire focus at increasing intervals.
        if (DeviceTypeDetector.detect(this) == DeviceType.TV) {
            // Four posts at 0.5, 1.5, 3 and 5 s cover a dialog that closes at an unknown moment;
            // each call is a no-op after finish.
            longArrayOf(500, 1500, 3000, 5000).forEach { delayMs ->
                window.decorView.postDelayed({ restoreTvFocus() }, delayMs)
            }
        }

        // Request battery optimization exemption after a 2s delay.
        // Skipped on TV.
        if (DeviceTypeDetector.detect(this) != DeviceType.TV) {
            window.decorView.postDelayed({ requestBatteryOptimizationExemption() }, 2000)
        }
    }

    /**
     * Request system battery optimization exemption so the VPN service
     * is not restricted in the background.
     *
     * Prompted once per install — remembered in SharedPreferences so the
     * system dialog is never shown again. If already exempted, no prompt.
     */
    private fun requestBatteryOptimizationExemption() {
        // Runs 2 s after connect through postDelayed, by which time the activity may be closing;
        // starting an activity then is skipped.
        if (isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)

        // Check if the prompt was already shown — avoid repeated prompts
        if (prefs.getBoolean("battery_opt_prompt_shown", false)) return

        try {
            val powerManager = getSystemService(PowerManager::class.java)
            val alreadyExempted = powerManager
                ?.isIgnoringBatteryOptimizations(packageName) ?: false

            // Mark as shown regardless of outcome so we don't re-prompt
            prefs.edit().putBoolean("battery_opt_prompt_shown", true).apply()

            if (alreadyExempted) {
                Log.i(TAG, "Battery optimization: already exempted")
                return
            }

            // Open the system exemption dialog (requires manifest permission
            // android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = android.net.Uri.parse("package:$packageName")
            }
            startActivity(intent)
            Log.i(TAG, "Battery optimization: exemption prompt shown")
        } catch (e: Exception) {
            // Not fatal, just log.
            Log.w(TAG, "Battery optimization prompt failed: ${e.message}")
        }
    }

    /**
     * Adaptive orientation based on device type.
     *
     * Forced landscape → landscape
     * Phone     → portrait
     * Tablet    → unspecified
     * TV        → landscape
     * Head unit → landscape
     */
    private fun setupOrientation() {
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val deviceType = DeviceTypeDetector.detect(this)

        // First-launch orientation sync: landscape devices get force_landscape once.
        if (DeviceTypeDetector.isLandscapeDevice(deviceType)
            && !prefs.getBoolean("force_landscape", false)
            && !prefs.getBoolean("landscape_synced", false)) {
            prefs.edit()
                .putBoolean("force_landscape", true)
                .putBoolean("landscape_synced", true)
                .apply()
        }

        val forceLandscape = prefs.getBoolean("force_landscape", false)

        // force_landscape wins over device type, so a phone with the preference set also runs in
        // landscape.
        requestedOrientation = when {
            forceLandscape -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            deviceType == DeviceType.PHONE -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            deviceType == DeviceType.TABLET -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            deviceType == DeviceType.HEAD_UNIT -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            deviceType == DeviceType.TV -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        Log.i(TAG, "Orientation: deviceType=$deviceType requestedOrientation=$requestedOrientation")
    }

    /**
     * TV: explicitly focus the Compose root view so D-pad / keyboard
     * events reach the Compose layer.
     */
    private fun setupTvFocus() {
        if (DeviceTypeDetector.detect(this) == DeviceType.TV) {
            // Post to next frame to ensure the Compose view is attached
            window.decorView.post { restoreTvFocus() }
        }
    }

    /**
     * Restore focus to the Compose view hierarchy.
     * Called after system dialogs close or on window focus changes.
     */
    private fun restoreTvFocus() {
        if (isFinishing || isDestroyed) return
        val decorView = window.decorView
        // Find the Compose AndroidComposeView child and focus it
        val composeView = findComposeView(decorView)
        if (composeView != null) {
            composeView.isFocusable = true
            composeView.isFocusableInTouchMode = true
            // If the Compose view refuses focus, the decor view is focused as a fallback so key
            // events still reach the window.
            if (composeView.requestFocus()) {
                return
            }
        }
        // Fallback: focus the decor view itself
        decorView.isFocusable = true
        decorView.isFocusableInTouchMode = true
        decorView.requestFocus()
    }

    /**
     * Recursively find the Compose root View in the view hierarchy by checking
     * whether its class name contains "AndroidComposeView" — avoids a hard
     * dependency on compose-ui-android internals.
     */
    private fun findComposeView(view: View): View? {
        // Matched by class name substring, so any view whose class name contains this text is
        // taken; the search is depth-first and returns the first match.
        if (view.javaClass.name.contains("AndroidComposeView")) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findComposeView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Pre-request VPN permission at startup so the system dialog is shown
     * proactively, before the user clicks Connect.
     */
    private fun preRequestVpnPermission() {
        val prepareIntent = VpnService.prepare(this)
        // A null intent means consent is already granted and nothing is shown.
        if (prepareIntent != null) {
            Log.i(TAG, "Pre-requesting VPN permission at startup")
            vpnPermissionLauncher.launch(prepareIntent)
        }
    }
}
