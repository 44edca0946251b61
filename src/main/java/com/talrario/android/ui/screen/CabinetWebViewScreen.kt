/*
 * Shows a web account cabinet inside a Compose screen, reusing a preloaded WebView when one is
 * available and keeping a spinner over it until a page is ready. The start URL comes from an
 * optional token, and a keyed effect loads it unless the prewarmed page already matches. Windows
 * opened by the page become a child WebView shown in a full-screen dialog, and back closes that
 * dialog before leaving the screen. makeWebViewClient sends sign-in URLs to the caller or an
 * external browser, retries transient main-frame errors, and after each load syncs cookies and
 * pins the viewport. applyCommonSettings is applied to both the main and popup WebViews before
 * they load.
 */
package com.talrario.android.ui.screen

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.talrario.android.data.api.EndpointRegistry
import com.talrario.android.ui.component.MatrixRainCanvas
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.theme.ThemePrefs
import com.talrario.android.ui.theme.rememberEffectsEnabled
import com.talrario.android.ui.theme.resolveThemeValue

import kotlinx.coroutines.delay

/**
 * If the registry lookup throws, the fixed fallback origin is used instead. applyCommonSettings
 * also calls this with null, only to take the scheme and host for the theme cookie.
 */
fun cabinetUrl(token: String?): String {
    // Если origin из реестра недоступен — используем адрес по умолчанию.
    val base = runCatching { EndpointRegistry.get().pinnedSiteOrigin() + "/spa/" }
        .getOrDefault("https://cabinet-site.example/spa/")
    // Null and empty tokens are treated the same: null or "" gives base + "?new=1", while "abc"
    // gives base + "?token=abc".
    return if (token.isNullOrEmpty()) base + "?new=1" else base + "?token=" + token
}

// Подходит ли страница, уже загруженная в прогретый WebView, для запрошенного URL.
private fun prewarmMatches(current: String?, requested: String): Boolean {
    // An about: page, such as the blank page left after a reset, never counts as loaded content.
    if (current.isNullOrEmpty() || current.startsWith("about:")) return false
    if (current == requested) return true
    // A URL carrying a token must match exactly; only the token-less start URL can accept a
    // different page.
    if (!requested.contains("new=1")) return false
    val host = Uri.parse(requested).host ?: return false
    val uri = Uri.parse(current)
    if (uri.host != host) return false
    val path = uri.path ?: return false
    // Worked case: when "/spa/?new=1" is requested, a current page on the same host at "/login/x"
    // matches, but "/spa/settings" does not, because the path must equal "/spa/" exactly.
    return path == "/spa/" || path.startsWith("/login") || path.startsWith("/register")
}

/**
 * When onLaunchOAuth is null, the cabinet's OAuth URLs are not intercepted and load in the WebView
 * like any other page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CabinetWebViewScreen(token: String?, onBack: () -> Unit, onLaunchOAuth: ((String) -> Unit)? = null, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val dark = AppTheme.palette.isDark
    // Внешние ссылки открываем в Custom Tab, при ошибке — в системном браузере.
    val openExternal: (String) -> Unit = { raw ->
        try {
            val builder = CustomTabsIntent.Builder()
            builder.setColorScheme(
                if (dark) CustomTabsIntent.COLOR_SCHEME_DARK
                else CustomTabsIntent.COLOR_SCHEME_LIGHT
            )
            builder.build().launchUrl(ctx, Uri.parse(raw))
        } catch (e: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)))
            } catch (e2: Exception) {
            }
        }
    }

    var isLoading by remember { mutableStateOf(true) }

    // A non-null value means a page-opened window exists, and the dialog below is composed for it.
    var popupWebView by remember { mutableStateOf<WebView?>(null) }
    // Очистка самого WebView выполняется в DisposableEffect(popup).
    val dismissPopup: () -> Unit = {
        popupWebView = null
    }

    // Recomputed on each recomposition; the LaunchedEffect below is keyed on it, so only a changed
    // token triggers a new load.
    val startUrl = cabinetUrl(token)
    // Берём прогретый WebView, если он есть; спиннер не нужен, если страница уже подходит.
    val webView = remember {
        // Because this sits in remember, the preloader is consulted only once for the life of this
        // composition. The spinner starts hidden only when the preloaded page already fits
        // startUrl.
        CabinetPreloader.take()?.also { preloaded ->
            val matches = prewarmMatches(preloaded.url, startUrl)
            if (matches) isLoading = false
        } ?: WebView(ctx)
    }
    // These assignments run on every recomposition, so the settings and the theme cookie are
    // reapplied each time. A new client object is also installed, which starts a fresh retry
    // counter.
    webView.applyCommonSettings(ctx)
    webView.webViewClient = makeWebViewClient(
        onPageReady = { isLoading = false },
        onExternalUrl = openExternal,
        onLaunchOAuth = onLaunchOAuth,
        autoRetry = true
    )
    // The Chrome client is likewise rebuilt on every recomposition; its callbacks close over ctx
    // and the popup state.
    webView.webChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Окна, открытые страницей, показываем в отдельном WebView внутри диалога.
            val child = WebView(ctx)
            // The child gets the same settings but a client with no callbacks and no retry, so
            // sign-in routing and the spinner do not apply inside popups.
            child.applyCommonSettings(ctx)
            child.webViewClient = makeWebViewClient()
            child.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView?) {
                    dismissPopup()
                }
            }
            (resultMsg?.obj as? WebView.WebViewTransport)?.webView = child
            // WebView delivers the new window's content only after the transport carries the child
            // view and the message is sent back; returning true reports that a window was created.
            resultMsg?.sendToTarget()
            // Setting the state triggers recomposition, and the child is shown in the Dialog.
            popupWebView = child
            return true
        }

        // If the page closes the main window, the popup is dismissed as well.
        override fun onCloseWindow(window: WebView?) {
            dismissPopup()
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // With no result object, returning false leaves the dialog to WebView's default
            // handling.
            result ?: return false
            // Every way out of the dialog settles the result, and back or tapping outside counts
            // as Cancel, so confirm() returns false in the page.
            AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> result.confirm() }
                .setNegativeButton("Отмена") { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            result ?: return false
            // An alert has only one outcome, so dismissing the dialog also confirms it and lets
            // the page's script continue.
            AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> result.confirm() }
                .setOnCancelListener { result.confirm() }
                .show()
            return true
        }
    }
    // The effect restarts whenever startUrl changes, which cancels the pending delay. The 12-second
    // fallback therefore counts from the latest URL.
    LaunchedEffect(startUrl) {
        // A prewarmed page that already fits is kept as it is; otherwise the spinner is shown
        // again and startUrl is loaded.
        if (!prewarmMatches(webView.url, startUrl)) {
            isLoading = true
            webView.loadUrl(startUrl)
        }

        // Страховка: снимаем спиннер через 12 секунд, даже если страница не загрузилась.
        delay(12_000)
        isLoading = false
    }

    // Copied to a local val so it can be smart-cast and captured by the dialog, the back handler
    // and the dispose effect.
    val popupView = popupWebView
    if (popupView != null) {
        Dialog(
            onDismissRequest = dismissPopup,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The factory hands over the existing child view instead of building a new one.
            AndroidView(
                factory = { popupView },
                modifier = Modifier.fillMaxSize()
            )
        }
        BackHandler(onBack = dismissPopup)
        // Keyed on the child, so it is torn down as soon as popupWebView is cleared or the screen
        // leaves composition. Loading is stopped, the view is detached from its parent, and only
        // then is it destroyed.
        DisposableEffect(popupView) {
            onDispose {
                try {
                    popupView.stopLoading()
                    popupView.loadUrl("about:blank")
                    (popupView.parent as? ViewGroup)?.removeView(popupView)
                    popupView.destroy()
                } catch (_: Exception) {
                }
            }
        }
    }

    // «Назад» сначала закрывает всплывающее окно, затем уходит с экрана.
    BackHandler {
        if (popupWebView != null) {
            dismissPopup()
        } else {
            onBack()
        }
    }
    // The main view, prewarmed or not, is destroyed when the screen leaves; it is not handed back
    // to the preloader. Clearing history after loading the blank page keeps no stale back stack.
    DisposableEffect(webView) {
        onDispose {
            try {
                webView.stopLoading()
                webView.loadUrl("about:blank")
                webView.clearHistory()
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.destroy()
            } catch (_: Exception) {
            }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(text = "Кабинет") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppTheme.palette.surface,
                    titleContentColor = AppTheme.palette.textInverse,
                    navigationIconContentColor = AppTheme.palette.textInverse
                )
            )
        }
    ) { inner ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(inner)) {
            // The remembered view is reused, so recompositions do not reload it.
            AndroidView(
                factory = { webView },
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.palette.webViewBackground)
            )
            // The overlay is drawn after the WebView in the same Box, so it covers the page while
            // isLoading is true.
            if (isLoading) {
                CabinetLoadingOverlay()
            }
        }
    }
}

/**
 * A full-screen loading layer with three parts: optional animated rain, a dimming veil, and a
 * centred spinner with a caption. One full turn of the spinner takes 900 ms at constant speed.
 */
@Composable
private fun CabinetLoadingOverlay() {
    val transition = rememberInfiniteTransition(label = "spinner")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "angle"
    )
    // The rain layer is drawn only when visual effects are enabled.
    val showMatrix = rememberEffectsEnabled()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.palette.backgroundAlt)
    ) {
        if (showMatrix) MatrixRainCanvas(modifier = Modifier.fillMaxSize())
        // Затемняющая подложка между анимацией и индикатором загрузки.
        Box(modifier = Modifier.fillMaxSize().background(AppTheme.palette.loadingVeil))
        Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Canvas(modifier = Modifier.size(52.dp)) {
                // The full 360° track is drawn first, so the accent arc paints over it.
                drawArc(
                    color = AppTheme.palette.spinnerTrack,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                )
                // The accent arc spans 270° starting at the animated angle; at angle = 90 it runs
                // from 90° to 360°.
                drawArc(
                    color = AppTheme.palette.accent,
                    startAngle = angle,
                    sweepAngle = 270f,
                    useCenter = false,
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            Text(text = "Загрузка...", color = AppTheme.palette.accentText)
        }
    }
}

// Общие настройки WebView кабинета; также передаёт сайту текущую тему через cookie.
fun WebView.applyCommonSettings(context: Context) {
    // Zoom is disabled and the wide viewport is turned off; the viewport script in onPageFinished
    // completes this, so pages always render at device width.
    settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        useWideViewPort = false
        loadWithOverviewMode = false

        // Both flags are needed for onCreateWindow to be called when the page opens a window.
        setSupportMultipleWindows(true)
        javaScriptCanOpenWindowsAutomatically = true

        // Fixing the text zoom at 100 keeps the system font scale from resizing the page text.
        textZoom = 100

        // A fixed mobile Chrome-style user agent replaces the WebView default.
        userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
    }
    CookieManager.getInstance().setAcceptCookie(true)
    // Third-party cookies are enabled separately for each WebView instance, which is why this call
    // takes this.
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    // The theme cookie is set on the cabinet's origin, scheme plus host with the path and query
    // dropped. max-age 31536000 seconds is 365 days. Any failure here is ignored, and the settings
    // above stay in effect.
    try {
        val storedTheme = ThemePrefs.read(context)
        val isDarkTheme = ThemePrefs.systemInDarkTheme(context)
        val themeValue = resolveThemeValue(storedTheme, isDarkTheme)
        val cabinetUri = Uri.parse(cabinetUrl(null))
        val cabinetOrigin = "${cabinetUri.scheme}://${cabinetUri.host}"
        CookieManager.getInstance().setCookie(
            cabinetOrigin,
            "talrario_theme=$themeValue; path=/; max-age=31536000; SameSite=Lax; Secure"
        )
        // Flushing writes the cookie to storage right away rather than at some later point.
        CookieManager.getInstance().flush()
    } catch (_: Throwable) {
    }
}

/**
 * Each call returns an independent client with its own retry counter and handler. With the default
 * arguments it has no callbacks and no retry, which is how popup windows use it.
 */
private fun makeWebViewClient(
    onPageReady: (() -> Unit)? = null,
    onExternalUrl: ((String) -> Unit)? = null,
    onLaunchOAuth: ((String) -> Unit)? = null,
    autoRetry: Boolean = false
): WebViewClient {
    return object : WebViewClient() {
        /**
         * Counts retries since the last page that finished without an error; it is reset only in
         * onPageFinished.
         */
        private var retryCount = 0
        /**
         * The error page still produces onPageFinished. This flag makes that call skip onPageReady
         * and keep the counter, so a failure neither hides the spinner nor grants new retries.
         */
        private var suppressPageReady = false
        private val retryHandler = Handler(Looper.getMainLooper())

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.i("CabinetWebView", "page started: $url")
        }

        // При сетевых ошибках основного фрейма повторяем загрузку, не более трёх раз.
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceError?) {
            super.onReceivedError(view, request, errorResponse)
            // Only main-frame errors are retried, and only when autoRetry is on; failed
            // subresources are ignored.
            if (!autoRetry || view == null || request?.isForMainFrame != true || errorResponse == null) return
            when (errorResponse.errorCode) {
                WebViewClient.ERROR_HOST_LOOKUP,
                WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_IO,
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
                WebViewClient.ERROR_BAD_URL -> {
                    suppressPageReady = true
                    // Three retries are allowed, so a fourth error only logs. The spinner then
                    // stays until the 12-second fallback in the screen.
                    if (retryCount >= 3) {
                        Log.w("CabinetWebView", "main-frame error code=${errorResponse.errorCode}, retries exhausted")
                        return
                    }
                    val failedUrl = request.url?.toString() ?: return
                    // The counter is incremented before the message is built, so the first retry
                    // logs "1/3".
                    Log.w("CabinetWebView", "main-frame error code=${errorResponse.errorCode}, retry ${++retryCount}/3 in 1.5s: $failedUrl")
                    retryHandler.postDelayed({
                        // Не перезагружаем, если пользователь уже ушёл на другую страницу.
                        val currentUrl = view.url
                        // The retry is dropped if the view has since moved to another real page; a
                        // null or about: URL is still retried.
                        if (currentUrl != null && currentUrl != failedUrl && !currentUrl.startsWith("about:")) {
                            return@postDelayed
                        }
                        view.loadUrl(failedUrl)
                    }, 1500)
                }
            }
        }

        // OAuth-запросы кабинета передаём наружу по имени провайдера, страницы Яндекса открываем вне WebView.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: return false
            // These OAuth URLs are intercepted only when the screen supplied a handler; otherwise
            // they load in the WebView.
            if ((url.contains("cabinet-online.example/api/v1/auth/oauth/") || url.contains("cabinet-site.example/api/v1/auth/oauth/")) && onLaunchOAuth != null) {
                // The provider is the last path segment, so ".../oauth/google" gives "google". The
                // "callback" segment is excluded, so the redirect back still loads in the WebView.
                val provider = request.url.pathSegments.lastOrNull().orEmpty()
                if (provider.isNotEmpty() && provider != "callback") {
                    onLaunchOAuth(provider); return true
                }
            }
            // Returning true cancels the load in this WebView; false lets the WebView load the URL
            // itself.
            return when {
                // The two sign-in hosts are handed to onExternalUrl and never load inside the
                // WebView.
                url.contains("oauth.yandex.ru") -> { onExternalUrl?.invoke(url); true }
                url.contains("passport.yandex.ru") -> { onExternalUrl?.invoke(url); true }
                else -> false
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // An error page consumes the flag, so only the next clean load signals readiness.
            if (suppressPageReady) {
                suppressPageReady = false
            } else {
                retryCount = 0
                onPageReady?.invoke()
            }
            // Cookies are flushed before the auth bridge reads them for the finished URL.
            CookieManager.getInstance().flush()
            CabinetAuthBridge.syncFromCookies(view?.context, url)

            // Фиксируем viewport, чтобы страница не масштабировалась.
            view?.evaluateJavascript(
                """(function() {
    var meta = document.querySelector('meta[name=viewport]');
    var c = 'width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no';
    if (meta) { meta.content = c; } else {
        meta = document.createElement('meta');
        meta.name = 'viewport'; meta.content = c;
        document.head && document.head.appendChild(meta);
    }
})();""",
                null,
            )
        }
    }
}
