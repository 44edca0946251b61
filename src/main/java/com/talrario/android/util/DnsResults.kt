/*
 * Hands the DNS test for host to DiagnosticReport and returns its string result.
 */
package com.talrario.android.util

internal suspend fun dnsResults(host: String): String = DiagnosticReport.testDns(host)
