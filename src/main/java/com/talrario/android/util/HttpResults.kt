/*
 * Runs an HTTP test on the first element of the pair and ignores the second.
 */
package com.talrario.android.util

internal suspend fun httpResults(target: Pair<String, String>): String = DiagnosticReport.testHttp(target.first)
