/*
 * Runs one extra probe against testIP, picked by id, and returns the result string from
 * DiagnosticReport.
 */
package com.talrario.android.util

internal suspend fun extraChecks(testIP: String, id: String): String {
        // Only "http80" and "http8080" pick HTTP probes with a fixed Host header; any other id
        // runs a TLS handshake on port 443 with that host name.
        return when (id) {
            "http80" -> DiagnosticReport.testHttpDirect(
                url = "http://$testIP:80/cdn-ws",
                extraHeaders = mapOf("Host" to "edge-node.example")
            )
            "http8080" -> DiagnosticReport.testHttpDirect(
                url = "http://$testIP:8080/cdn-ws",
                extraHeaders = mapOf("Host" to "edge-node.example")
            )
            else -> DiagnosticReport.testTlsHandshake(testIP, 443, "edge-node.example")
        }
    }
