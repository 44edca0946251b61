package com.talrario.android.util

import java.text.Normalizer
import java.util.Locale

/**
 * Поиск и ранжирование приложений по имени и имени пакета.
 */
object AppSearch {

    private const val EXACT_LABEL = 100
    private const val LABEL_STARTS = 80
    private const val LABEL_CONTAINS = 60
    private const val PACKAGE_SEGMENT = 40
    private const val PACKAGE_CONTAINS = 20

    /** Нет совпадения — такой элемент не показывается. */
    const val NO_MATCH = -1

    /** Невидимые символы нулевой ширины и управляющие символы направления текста. */
    private val zero = Regex("[\\u200B-\\u200F\\u202A-\\u202E\\u2060-\\u2064\\uFEFF]")

    /**
     * Приводит строку к форме NFKC, убирает символы [zero], обрезает пробелы
     * по краям и переводит в нижний регистр.
     */
    fun normalize(s: String): String {
        // If normalization fails, matching falls back to the raw string.
        val nfkc = try {
            Normalizer.normalize(s, Normalizer.Form.NFKC)
        } catch (_: Exception) {
            s
        }
        // Locale.ROOT keeps lowercasing the same on every device locale, for example Turkish
        // dotted i.
        return zero.replace(nfkc, "").trim().lowercase(Locale.ROOT)
    }

    /**
     * Выше — лучший результат. [NO_MATCH] — нет совпадения.
     * Приоритеты:
     * 100 — имя совпадает с поисковой строкой
     * 80 — имя начинается с поисковой строки
     * 60 — поисковая строка есть в имени
     * 40 — поисковая строка совпадает с одним из сегментов пакета
     * 20 — поисковая строка есть в имени пакета
     * Регистр и невидимые символы убирает [normalize].
     */
    fun score(label: String, packageName: String, query: String): Int {
        val q = normalize(query)
        // A query made only of zero-width characters is empty here and matches nothing.
        if (q.isEmpty()) return NO_MATCH
        val label = normalize(label)
        val packageName = normalize(packageName)

        return when {
            label == q -> EXACT_LABEL
            label.startsWith(q) -> LABEL_STARTS
            label.contains(q) -> LABEL_CONTAINS
            // сегмент — часть между `.` и `-`
            packageName.split('.', '-').any { it == q } -> PACKAGE_SEGMENT
            packageName.contains(q) -> PACKAGE_CONTAINS
            else -> NO_MATCH
        }
    }

    /**
     * Оставляет элементы, совпавшие с запросом, и сортирует их по [score].
     * При пустом запросе возвращает список без изменений.
     */
    fun <T> filterAndRank(
        items: List<T>,
        query: String,
        labelOf: (T) -> String,
        packageOf: (T) -> String,
    ): List<T> {
        // This checks the raw query. A query of only invisible characters passes this check but
        // scores NO_MATCH for every item, so the result is empty.
        if (query.isBlank()) return items
        return items
            .mapNotNull { item ->
                val s = score(labelOf(item), packageOf(item), query)
                // The normalized label is the tie-break key, so case and invisible characters do
                // not change the order.
                if (s == NO_MATCH) null else Triple(item, normalize(labelOf(item)), s)
            }
            // сначала по убыванию score, при равенстве — по имени
            .sortedWith(compareByDescending<Triple<T, String, Int>> { it.third }.thenBy { it.second })
            .map { it.first }
    }
}
