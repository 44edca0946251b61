package com.talrario.android.service

import android.os.ParcelFileDescriptor

/**
 * Result of a TUN establishment attempt.
 *
 *   - [Success]: TUN is live.
 *   - [TransientFailure]: TUN establish failed; a retry may succeed.
 *   - [FatalFailure]: TUN establish failed for a reason the user must resolve
 *     (Private DNS, another VPN, revoked VPN permission).
 */
sealed class TunResult {
    /**
     * Holds the open descriptor that TunManager also stores as currentTun and closes in close().
     */
    data class Success(val pfd: ParcelFileDescriptor) : TunResult()

    /**
     * The caller may retry, with its own backoff.
     */
    data class TransientFailure(val reason: String) : TunResult()

    /**
     * Retrying without user action is not expected to help.
     */
    data class FatalFailure(val reason: String) : TunResult()
}
