package com.talrario.android.ui.screen

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Процесс-глобальный «тихий прогрев» кабинета: WebView заранее грузит кабинет,
 * а затем та же инстанция отдаётся через [take].
 *
 *  - WebView создаётся на applicationContext — независим от Activity lifecycle.
 *  - [invalidate] уничтожает прогретый WebView, если он больше не нужен.
 */
object CabinetPreloader {

    @Volatile private var cached: WebView? = null
    @Volatile private var cachedToken: String? = null

    /**
     * Запустить прогрев кабинета для [token]. No-op, если прогретый WebView
     * уже есть для того же токена.
     */
    fun warmUp(context: Context, token: String?) {
        // A repeated warm-up with the same token keeps the existing WebView. A different token
        // discards it and loads the cabinet again.
        if (cached != null && cachedToken == token) return
        invalidate()
        val url = cabinetUrl(token)
        val wv = WebView(context.applicationContext).apply {
            applyCommonSettings(context)
            webViewClient = WebViewClient()
            loadUrl(url)
        }
        cached = wv
        cachedToken = token
    }

    /** Возвращает прогретый WebView или null, если прогрева не было.
     *  Забирает в полное владение вызывающего. */
    fun take(): WebView? {
        val wv = cached
        // Clearing the fields hands ownership to the caller. A later invalidate() will therefore
        // not destroy a WebView already taken.
        cached = null
        cachedToken = null
        return wv
    }

    /** Сброс preloader. */
    fun invalidate() {
        cached?.let {
            try {
                it.stopLoading()
                // Navigating to about:blank before destroy() stops the loaded page from continuing
                // to run.
                it.loadUrl("about:blank")
                it.destroy()
            } catch (_: Exception) { }
        }
        cached = null
        cachedToken = null
    }
}
