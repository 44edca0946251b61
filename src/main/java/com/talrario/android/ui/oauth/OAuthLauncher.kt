package com.talrario.android.ui.oauth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.talrario.android.data.api.EndpointRegistry
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Manages OAuth login via Chrome Custom Tabs.
 *
 *   - The OAuth URL is opened inside a Custom Tab, outside the app process.
 *   - On success, the backend redirects to "talrario://oauth/callback" with
 *     the tokens in the query string.
 *
 * Why CSRF state matters:
 *   Without it, any app on the device can register the talrario:// scheme
 *   and inject a forged callback with attacker tokens. The state param
 *   binds the callback to *this* login attempt.
 *
 * Lifecycle:
 *   OAuthLauncher(activity).launch("google")
 *   → Custom Tab opens <origin>/api/v1/auth/oauth/google
 *   → backend redirects back to the talrario:// scheme
 *   → OAuthLauncher.handleIntent(intent) extracts tokens, fires on result flow
 */
class OAuthLauncher(private val activity: ComponentActivity) {

    // ─── Result ──────────────────────────────────────────────────────────────

    sealed class OAuthResult {
        data class Success(
            val accessToken: String,
            val refreshToken: String,
            val expiresIn: Long
        ) : OAuthResult()
        data class Error(val message: String) : OAuthResult()
        object Cancelled : OAuthResult()
    }

    /**
     * No replay means a result emitted while nothing collects is lost. The one-slot extra buffer
     * lets tryEmit succeed without suspending when a collector is slow.
     */
    private val _result = MutableSharedFlow<OAuthResult>(replay = 0, extraBufferCapacity = 1)
    val result: SharedFlow<OAuthResult> = _result.asSharedFlow()

    // ─── State ───────────────────────────────────────────────────────────────

    /** Random per-launch nonce. The callback is rejected if the state in the
     *  redirect URL doesn't match — defends against forged deep-link injection. */
    private var pendingState: String? = null

    // ─── Custom Tabs service connection ──────────────────────────────────────

    private var customTabsClient: CustomTabsClient? = null
    private var customTabsSession: CustomTabsSession? = null
    private var isBound = false
    private val serviceConnection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(
            name: ComponentName,
            client: CustomTabsClient
        ) {
            Log.i(TAG, "CustomTabsService connected: $name")
            customTabsClient = client
            // Warm up Chrome in the background to reduce launch latency.
            client.warmup(0L)
            // The session is passed to CustomTabsIntent.Builder on launch; a launch before
            // connection uses a null session and still works, just without the prewarmed session.
            customTabsSession = client.newSession(object : CustomTabsCallback() {
                override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                    Log.d(TAG, "CustomTab navigation event: $navigationEvent")
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "CustomTabsService disconnected")
            customTabsClient   = null
            customTabsSession  = null
        }
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    /**
     * Bind to Chrome's Custom Tabs service to enable pre-warming.
     */
    fun bind() {
        if (isBound) return
        val packageName = findChromePackage(activity) ?: run {
            Log.w(TAG, "bind: Chrome not found, skipping pre-warm")
            return
        }
        // isBound records only whether binding started; the client and session arrive later in
        // onCustomTabsServiceConnected and stay null until then.
        isBound = CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection)
        Log.i(TAG, "bind: bound=$isBound package=$packageName")
    }

    fun unbind() {
        if (!isBound) return
        try {
            activity.unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.w(TAG, "unbind: ${e.message}")
        }
        // The flags and references are reset even when unbindService throws, so a later bind() can
        // try again.
        isBound = false
        customTabsClient  = null
        customTabsSession = null
    }

    // ─── Launch ──────────────────────────────────────────────────────────────

    /**
     * Open the OAuth login page for `provider` inside a Chrome Custom Tab.
     * Result arrives later via [result] flow (after Chrome redirects back).
     */
    fun launch(provider: String) {
        // Generate a fresh CSRF state for this attempt
        val randomBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 16 random bytes encode to 22 characters with padding removed; URL_SAFE and NO_WRAP keep
        // the value usable in a query string without escaping or line breaks.
        val state = Base64.encodeToString(randomBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // Launching again replaces the pending state, so a callback from an earlier attempt no
        // longer matches.
        pendingState = state

        val authUrl = buildOAuthUrl(provider, state)
        Log.i(TAG, "launch: provider=$provider url=$authUrl")

        val intent = buildCustomTabsIntent()
        try {
            intent.launchUrl(activity, authUrl)
        } catch (e: Exception) {
            Log.e(TAG, "launch: failed to open Custom Tab: ${e.message}", e)
            // Errors are emitted through the result flow rather than thrown, so callers handle
            // launch failures and callback errors on one path.
            _result.tryEmit(OAuthResult.Error("Не удалось открыть браузер: ${e.message}"))
        }
    }

    // ─── Deep-link callback handler ──────────────────────────────────────────

    /**
     * Handles the talrario://oauth intent delivered by the OS.
     * Parses tokens from the URI query params.
     *
     * Returns true if this Intent was an OAuth callback (consumed).
     */
    fun handleIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        // Only intents with this exact scheme and host are consumed; anything else returns false
        // for other handlers.
        if (uri.scheme != DEEP_LINK_SCHEME || uri.host != DEEP_LINK_HOST) return false

        // CSRF check — reject unless a login is pending and the states match.
        val incomingState = uri.getQueryParameter("state")
        val expected = pendingState
        pendingState = null  // single-use, regardless of success/failure
        // The stored state is cleared before the check, so each launch accepts at most one
        // callback; a second callback, or one arriving with no launch pending, is rejected.
        if (expected == null || incomingState == null || incomingState != expected) {
            Log.w(TAG, "handleIntent: state MISMATCH — rejecting possible forged callback")
            _result.tryEmit(OAuthResult.Error("Авторизация отклонена (несовпадение state)"))
            // A rejected callback still returns true, so the caller treats the deep link as
            // handled and does not route it elsewhere.
            return true  // consumed, but rejected
        }

        // Expected query params from the backend OAuth success redirect:
        // talrario://oauth/callback?access_token=...&refresh_token=...&expires_in=...
        val accessToken  = uri.getQueryParameter("access_token")
        // A missing refresh token becomes an empty string rather than failing the login; only the
        // access token decides success.
        val refreshToken = uri.getQueryParameter("refresh_token") ?: ""
        // A missing or non-numeric expires_in falls back to 3600 seconds; "abc" and an absent
        // parameter both give 3600.
        val expiresIn    = uri.getQueryParameter("expires_in")?.toLongOrNull() ?: 3600L

        return if (!accessToken.isNullOrEmpty()) {
            Log.i(TAG, "handleIntent: OAuth success")
            _result.tryEmit(OAuthResult.Success(accessToken, refreshToken, expiresIn))
            true
        } else {
            // With no access token, the backend's error parameter is passed through; if that is
            // absent too, the result reads as a cancellation, though it is still emitted as Error.
            val errorMsg = uri.getQueryParameter("error") ?: "Авторизация отменена"
            Log.w(TAG, "handleIntent: no access_token, error=$errorMsg")
            _result.tryEmit(OAuthResult.Error(errorMsg))
            true
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun buildOAuthUrl(provider: String, state: String): Uri {
        // Origin is resolved through EndpointRegistry; DEFAULT_ORIGIN is used
        // if that fails.
        val origin = runCatching { EndpointRegistry.get().pinnedSiteOrigin() }
            .getOrNull()
            ?: DEFAULT_ORIGIN
        // The provider is lowercased before appendPath, so "Google" and "google" both open
        // /api/v1/auth/oauth/google.
        return Uri.parse("$origin$OAUTH_PATH").buildUpon()
            .appendPath(provider.lowercase())
            .appendQueryParameter("redirect_uri", CALLBACK_URI.toString())
            .appendQueryParameter("state", state)
            .build()
    }

    private fun buildCustomTabsIntent(): CustomTabsIntent {
        val colorParams = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(Color.parseColor("#0D0D0D"))
            .setNavigationBarColor(Color.parseColor("#0D0D0D"))
            .build()

        // Share, bookmark and download buttons are disabled inside the login tab.
        val builder = CustomTabsIntent.Builder(customTabsSession)
            .setShowTitle(true)
            .setDefaultColorSchemeParams(colorParams)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)

        // Prefer Chrome if available; fall back to whichever browser is default.
        val chromePackage = findChromePackage(activity)
        if (chromePackage != null) {
            Log.i(TAG, "buildCustomTabsIntent: using package=$chromePackage")
            val intent = builder.build()
            // The package is set after build() on the wrapped Intent, pinning the tab to that
            // browser; without a match the system default handler opens the URL.
            intent.intent.setPackage(chromePackage)
            return intent
        }
        return builder.build()
    }

    private fun findChromePackage(context: Context): String? {
        val pm = context.packageManager
        for (pkg in CHROME_PACKAGES) {
            try {
                // getPackageInfo throws when the package is absent, so the first package in
                // CHROME_PACKAGES that resolves wins, in list order.
                pm.getPackageInfo(pkg, 0)
                return pkg
            } catch (_: Exception) { /* not installed */ }
        }
        return null
    }

    companion object {
        private const val TAG = "OAuthLauncher"
        // Fallback origin when EndpointRegistry can't provide one.
        private const val DEFAULT_ORIGIN = "https://vpn-service.example"
        private const val OAUTH_PATH = "/api/v1/auth/oauth"
        // Defined as constants so CALLBACK_URI and the handleIntent
        // comparison share one source.
        private const val DEEP_LINK_SCHEME = "talrario"
        private const val DEEP_LINK_HOST   = "oauth"

        // Deep link callback URI
        val CALLBACK_URI: Uri = Uri.parse("$DEEP_LINK_SCHEME://$DEEP_LINK_HOST/callback")

        private val CHROME_PACKAGES = listOf(
            "com.android.chrome",        // Google Chrome (stable)
            "com.chrome.beta",           // Chrome Beta
            "com.chrome.dev",            // Chrome Dev
            "com.chrome.canary",         // Chrome Canary
            "org.chromium.chrome"        // Chromium (AOSP)
        )
    }
}
