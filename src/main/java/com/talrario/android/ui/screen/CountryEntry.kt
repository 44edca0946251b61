package com.talrario.android.ui.screen

/** Исходная запись страны: код, флаг, код локали и наличие сервера (`hasServer`). */
private data class CountryEntry(
    val code: String,
    val flag: String,
    val localeCode: String,
    val hasServer: Boolean = false
)
