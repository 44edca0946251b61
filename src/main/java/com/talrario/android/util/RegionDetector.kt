package com.talrario.android.util

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.domain.model.UserRegion
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Region detection.
 *
 * - [detectRegionFast]: resolves via [RegionSignals] from the cached HTTP country,
 *   TelephonyManager and Locale. Never hits the network.
 * - [detectRegion]: adds an HTTP geolocation lookup (ipapi.co, 3s timeout); on any
 *   failure it falls back to the fast path.
 */
@Singleton
class RegionDetector @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Volatile gives cross-thread visibility only; detectRegion and refineRegionInBackground can
     * still both run the HTTP lookup concurrently.
     */
    @Volatile private var cachedRegion: UserRegion? = null
    @Volatile private var cachedCountry: String? = null
    /**
     * Set before the request, so a failed or non-two-letter response is not retried until
     * clearCache().
     */
    @Volatile private var httpAttempted = false

    /** Reset cache so the region is detected again. */
    fun clearCache() {
        cachedRegion = null
        cachedCountry = null
        httpAttempted = false
    }

    /**
     * Resolve region from the cached HTTP country and local signals. No network.
     */
    fun detectRegionFast(): UserRegion {
        // Missing telephony service leaves network and SIM signals null, so resolution falls
        // through to Locale.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return RegionSignals.resolve(
            geoIpCountry = cachedCountry,
            networkCountry = tm?.networkCountryIso?.uppercase(),
            simCountry = tm?.simCountryIso?.uppercase(),
            localeCountry = java.util.Locale.getDefault().country.uppercase(),
        )
    }

    /** Country code cached from the HTTP lookup, if any; no probe. */
    fun cachedCountryCode(): String? = cachedCountry

    /** Canonical region with optional HTTP geo refine. */
    suspend fun detectRegion(): UserRegion = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.IO
    ) {
        // Only a successful HTTP lookup fills cachedRegion; fast-path results are never cached and
        // are recomputed each call.
        cachedRegion?.let { return@withContext it }

        if (!httpAttempted) {
            httpAttempted = true
            try {
                val conn = java.net.URL(com.talrario.android.data.api.BackendOverride.url(GEO_API)).openConnection()
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                val code = conn.getInputStream()
                    .bufferedReader().readText().trim()

                // The endpoint returns a bare country code; any other body length (error text,
                // HTML) is ignored and the fast path is used.
                if (code.length == 2) {
                    val region = countryCodeToRegion(code)
                    cachedRegion = region
                    cachedCountry = code.uppercase()
                    Log.d(TAG, "HTTP geolocation: $code → $region")
                    return@withContext region
                }
            } catch (e: Exception) {
                Log.d(TAG, "HTTP geolocation failed, using SIM/locale")
            }
        }

        // Reached after a failed lookup or on every call once httpAttempted is true without a
        // cached region.
        detectRegionFast()
    }

    /** Runs the HTTP lookup to refine the cached region; failures are only logged. */
    suspend fun refineRegionInBackground() {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Skips only when a region is already cached; after a failed attempt this still
            // retries, unlike detectRegion.
            if (cachedRegion != null && httpAttempted) return@withContext
            httpAttempted = true
            try {
                val conn = java.net.URL(com.talrario.android.data.api.BackendOverride.url(GEO_API)).openConnection()
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                val code = conn.getInputStream().bufferedReader().readText().trim()
                if (code.length == 2) {
                    val region = countryCodeToRegion(code)
                    cachedRegion = region
                    cachedCountry = code.uppercase()
                    Log.i(TAG, "Background geolocation refined: $code → $region")
                }
            } catch (e: Exception) {
                Log.d(TAG, "Background geolocation failed: ${e.message}")
            }
        }
    }

    companion object {
        private const val GEO_API = "https://ipapi.co/country/"
        private const val TAG = "RegionDetector"
        private const val TIMEOUT_MS = 3000

        /**
         * Grouping of countries into regions is product policy; callers get OTHER for any unlisted
         * or malformed code.
         */
        fun countryCodeToRegion(code: String): UserRegion = when (code.uppercase()) {
            "RU", "TR", "SA", "QA" -> UserRegion.RUSSIA
            "CN" -> UserRegion.CHINA
            "IR" -> UserRegion.IRAN
            "BY", "KZ", "TM", "UZ", "TJ" -> UserRegion.CENTRAL_ASIA
            else -> UserRegion.OTHER
        }
    }
}
