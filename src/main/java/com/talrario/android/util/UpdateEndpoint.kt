package com.talrario.android.util

/**
 * One origin for the update-check fan-out.
 *
 * [host] is the bare host (no `https://`).
 * [pinnedIps] is the IP(s) to dial directly, bypassing the resolver. Empty means
 * "let the OS resolve it".
 */
data class UpdateEndpoint(
    val host: String,
    val pinnedIps: List<String> = emptyList(),
    val comment: String = "",
)
