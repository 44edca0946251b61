package com.talrario.android.util

import java.util.Locale

/**
 * Коды стран (ISO 3166, строчные) для выбора сервера. Выбор пользователя имеет вид `"de:Berlin"`,
 * `"de"` или `"auto"`.
 */
object CountryCodes {
    /** Город сервера → код страны; первый город страны — её город по умолчанию. */
    private val CITIES: List<Pair<String, String>> = listOf(
        "Moscow" to "ru", "Москва" to "ru", "Saint Petersburg" to "ru", "Санкт-Петербург" to "ru",
        "Frankfurt" to "de", "Berlin" to "de", "Amsterdam" to "nl", "Helsinki" to "fi",
        "Stockholm" to "se", "Warsaw" to "pl", "Paris" to "fr", "London" to "gb",
        "New York" to "us", "Istanbul" to "tr", "Almaty" to "kz", "Riga" to "lv",
        "Tallinn" to "ee", "Vilnius" to "lt", "Prague" to "cz", "Vienna" to "at",
        "Zurich" to "ch", "Tokyo" to "jp", "Singapore" to "sg", "Dubai" to "ae",
    )

    private val NAME_LOCALES = listOf(Locale.ENGLISH, Locale("ru"))

    /** Код страны по её названию (по-английски или по-русски) или по самому коду; null — не найдено. */
    fun codeForName(name: String?): String? {
        val n = name?.trim().orEmpty()
        if (n.isEmpty()) return null
        val iso = Locale.getISOCountries()
        iso.firstOrNull { it.equals(n, ignoreCase = true) }?.let { return it.lowercase(Locale.ROOT) }
        for (code in iso) {
            val locale = Locale("", code)
            if (NAME_LOCALES.any { locale.getDisplayCountry(it).equals(n, ignoreCase = true) }) {
                return code.lowercase(Locale.ROOT)
            }
        }
        return null
    }

    /** Код страны по городу или названию сервера ("Frankfurt", "DE Frankfurt #2"). */
    fun codeForServerName(name: String?): String? {
        val n = name?.trim().orEmpty()
        if (n.isEmpty()) return null
        CITIES.firstOrNull { n.contains(it.first, ignoreCase = true) }?.let { return it.second }
        return codeForName(n)
    }

    fun defaultCityForCode(code: String): String? =
        CITIES.firstOrNull { it.second.equals(code, ignoreCase = true) }?.first

    /** `"de:Berlin"` → `"de"`; пустой выбор → `""`. */
    fun baseCode(selection: String): String =
        selection.substringBefore(":").trim().lowercase(Locale.ROOT)

    /** `"de:Berlin"` → `"Berlin"`; без города → `""`. */
    fun cityHint(selection: String): String =
        selection.substringAfter(":", "").trim()
}
