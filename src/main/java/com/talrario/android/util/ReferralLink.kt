package com.talrario.android.util

/**
 * Реферальные ссылки сайта: `{base}/register/r/{code}` (новый формат),
 * `?ref={code}` / `?code={code}` (старый формат).
 */
object ReferralLink {
    const val SITE = "https://signup.example"
    const val APP_UTM = "utm_source=android-app&utm_medium=app"

    /**
     * Accepted codes are 4–16 ASCII letters or digits after cleanup; the capture regexes allow up
     * to 24 chars with '_' and '-', so longer raw codes are rejected here.
     */
    private val CODE_REGEX = Regex("[A-Za-z0-9]{4,16}")
    // Старый формат: /?ref=CODE (query)
    private val QUERY_REGEX = Regex("[?&](?:ref|code)=([A-Za-z0-9_-]{4,24})", RegexOption.IGNORE_CASE)
    // Новый формат: /register/r/CODE (path)
    private val PATH_REGEX = Regex("/register/r/([A-Za-z0-9_-]{4,24})", RegexOption.IGNORE_CASE)

    /** URL страницы регистрации с привязкой к рефереру; [utm] — опциональные метки. */
    fun registerUrl(refCode: String?, utm: String = APP_UTM, base: String = SITE): String {
        // A blank utm yields no query string at all, so registerUrl("ab12", "") gives
        // "{base}/register/r/AB12".
        val q = if (utm.isBlank()) "" else "?$utm"
        return if (refCode.isNullOrBlank()) "$base/register$q"
        else "$base/register/r/${refCode.trim().uppercase()}$q"
    }

    /** Вытащить код реферера из referrer-URL (?ref=CODE, ?code=CODE или /register/r/CODE). */
    fun codeFrom(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // Path format wins over query format when a URL carries both.
        val raw =
            PATH_REGEX.find(url)?.groupValues?.get(1)
                ?: QUERY_REGEX.find(url)?.groupValues?.get(1)
        // Strips '_' and '-' before uppercasing, e.g. "ab-12_cd" becomes "AB12CD"; null when the
        // result falls outside 4–16 chars.
        return raw?.replace(Regex("[^A-Za-z0-9]"), "")?.uppercase()?.takeIf { CODE_REGEX.matches(it) }
    }
}
