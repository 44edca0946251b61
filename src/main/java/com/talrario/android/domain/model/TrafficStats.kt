/*
 * Per-second download and upload byte rates and running totals, all defaulting to zero.
 */
package com.talrario.android.domain.model

data class TrafficStats(
    val downloadBytesPerSec: Long = 0L,
    val uploadBytesPerSec: Long = 0L,
    val totalDownloadBytes: Long = 0L,
    val totalUploadBytes: Long = 0L,
)
