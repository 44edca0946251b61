/*
 * Turns up to four country-code signals (GeoIP, network, SIM, locale) into a region, a Russia flag
 * or one code, letting the first non-blank signal in that order decide. No state is kept, so the
 * methods can be called in any order.
 */
package com.talrario.android.util

import com.talrario.android.domain.model.UserRegion

/**
 * Pure resolution logic over country signals, in priority order:
 * GeoIP, network, SIM, locale.
 */
object RegionSignals {

    /**
     * Any non-blank code maps to a region, so the first non-blank signal wins: GeoIP "XX" with SIM
     * "RU" gives OTHER, not RUSSIA.
     */
    fun resolve(
        geoIpCountry: String?,
        networkCountry: String?,
        simCountry: String?,
        localeCountry: String?,
    ): UserRegion =
        regionOf(geoIpCountry)
            ?: regionOf(networkCountry)
            ?: regionOf(simCountry)
            ?: regionOf(localeCountry)
            ?: UserRegion.OTHER

    /** Whether the highest-priority non-blank signal says RU (locale is checked last). */
    fun isInRussia(
        geoIpCountry: String?,
        networkCountry: String?,
        simCountry: String?,
        localeCountry: String?,
    ): Boolean {
        // Only RU counts here, although resolve maps TR, SA and QA to RUSSIA as well. With GeoIP
        // "US" and SIM "RU" this returns false.
        firstNonBlank(geoIpCountry)?.let { return isCountry(it, "RU") }
        firstNonBlank(networkCountry)?.let { return isCountry(it, "RU") }
        firstNonBlank(simCountry)?.let { return isCountry(it, "RU") }
        return isCountry(localeCountry, "RU")
    }

    /** Best ISO code (uppercased) or empty. */
    fun countryCode(
        geoIpCountry: String?,
        networkCountry: String?,
        simCountry: String?,
        localeCountry: String?,
    ): String = (firstNonBlank(geoIpCountry)
        ?: firstNonBlank(networkCountry)
        ?: firstNonBlank(simCountry)
        ?: firstNonBlank(localeCountry))?.uppercase() ?: ""

    /**
     * Whitespace-only codes count as absent, but the returned code is not trimmed.
     */
    private fun firstNonBlank(code: String?): String? = code?.takeIf { it.isNotBlank() }

    /**
     * A null code gives false, and " ru" matches because of the trim and case-insensitive compare.
     */
    private fun isCountry(code: String?, cc: String): Boolean = code?.trim()?.equals(cc, ignoreCase = true) == true

    private fun regionOf(code: String?): UserRegion? {
        if (code.isNullOrBlank()) return null
        // Unknown codes become OTHER, not null, so they end the fallback chain in resolve.
        return RegionDetector.countryCodeToRegion(code)
    }
}
