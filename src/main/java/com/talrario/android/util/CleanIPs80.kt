/*
 * Scans for clean Cloudflare IPs on port 80 through CloudflareIPScanner.
 */
package com.talrario.android.util

internal suspend fun cleanIPs80(): List<String> = CloudflareIPScanner.findCleanIP(80, 2000, 20, 3)
