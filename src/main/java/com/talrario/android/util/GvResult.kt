/*
 * Fetches url through the SOCKS5 proxy on socksPort and passes a null port through unchanged.
 */
package com.talrario.android.util

internal suspend fun gvResult(url: String, socksPort: Int?): String =
        DiagnosticReport.testHttpViaSocks5(url, socksPort, 64)
