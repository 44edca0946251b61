package com.talrario.android.ui.viewmodel

import android.util.Log
import java.net.Proxy
import java.net.URL

/**
 * Плоский GET геолокации/IP через ip-api.com или ipapi.co.
 */
internal class IpJsonFetch(
    private val proxy: Proxy?,
) {
    suspend operator fun invoke(): String =
            try {
                val url = URL("http://ip-api.com/json/?fields=query,country,countryCode,city")
                val conn = (if (proxy != null) url.openConnection(proxy) else url.openConnection()).apply {
                    connectTimeout = 6_000
                    readTimeout    = 6_000
                }
                // Any failure here, including a timeout or an HTTP error, falls through to the
                // second service.
                conn.getInputStream().bufferedReader(Charsets.UTF_8).readText()
            } catch (e: Exception) {
                Log.w("MainViewModel", "ip-api.com failed (${e.message}), trying ipapi.co...")
                // The fallback is fetched over HTTPS with the same proxy and six-second timeouts.
                // Its own failure is not caught and reaches the caller.
                val url2 = URL("https://ipapi.co/json/")
                val conn2 = (if (proxy != null) url2.openConnection(proxy) else url2.openConnection()).apply {
                    connectTimeout = 6_000
                    readTimeout    = 6_000
                    // An explicit browser User-Agent is sent to the second service only.
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                }
                conn2.getInputStream().bufferedReader(Charsets.UTF_8).readText()
            }
}
