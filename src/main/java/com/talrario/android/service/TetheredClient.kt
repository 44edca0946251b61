/*
 * Immutable record of one tethered device; connectedAt defaults to construction time.
 */
package com.talrario.android.service

import java.time.Instant

data class TetheredClient(
    val ip: String,
    val mac: String,
    val hostname: String? = null,
    val bytesRx: Long = 0,
    val bytesTx: Long = 0,
    val connectedAt: Instant = Instant.now(),
)
