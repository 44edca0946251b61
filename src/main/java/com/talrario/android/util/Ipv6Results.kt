/*
 * Parses a bracketed IPv6 host and port from the pair's first element, then tests TCP.
 */
package com.talrario.android.util

internal suspend fun ipv6Results(target: Pair<String, String>): String {
        val addr = target.first
        // addr has the form "[host]:port"
        val host = addr.substringAfter("[").substringBefore("]")
        // For "[::1]:443" this gives host "::1" and port 443; a missing or non-numeric port throws
        // NumberFormatException.
        val port = addr.substringAfter("]:").toInt()
        return DiagnosticReport.testTcp(host, port)
    }
