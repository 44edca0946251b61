/*
 * Scans for clean Cloudflare IPs on port 443 through CloudflareIPScanner.
 */
package com.talrario.android.util

internal suspend fun cleanIPs443(): List<String> = CloudflareIPScanner.findCleanIP(443, 2000, 20, 3)
