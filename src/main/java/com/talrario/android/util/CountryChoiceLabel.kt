/*
 * Turns a "code:city" choice into a readable label by resolving the country code to a localized
 * country name and joining it with the city, e.g. "de:Berlin" in English gives "Germany, Berlin".
 */
package com.talrario.android.util

import java.util.Locale

object CountryChoiceLabel {
    fun label(choice: String, locale: Locale = Locale.getDefault()): String {
        if (choice.isBlank()) return choice
        val code = choice.substringBefore(":").trim()
        val city = choice.substringAfter(":", "").trim()
        val countryCode = code.uppercase(Locale.ROOT)
        val country = if (code.isBlank() || code.equals("auto", ignoreCase = true)) {
            ""
        } else {
            // When the locale has no name for the code, the display name comes back blank or as
            // the code itself, so the code as typed is kept.
            Locale("", countryCode).getDisplayCountry(locale).takeIf { it.isNotBlank() && it != countryCode } ?: code
        }
        // A bare "auto" ends up here and is returned unchanged.
        if (country.isBlank() && city.isBlank()) return choice
        return if (country.isBlank()) city else if (city.isBlank()) country else "$country, $city"
    }
}
