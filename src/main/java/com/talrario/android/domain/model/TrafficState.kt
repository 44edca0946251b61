/*
 * A quota snapshot whose derived values report unlimited, never-exceeded usage when premium.
 */
package com.talrario.android.domain.model

data class TrafficState(
    val usedBytes: Long,
    val limitBytes: Long,
    val isPremium: Boolean,
) {
    /**
     * The limit is clamped to 1 so a zero limit cannot divide; 500 of 1000 bytes gives 0.5.
     */
    val percentUsed: Float get() = if (isPremium) 0f else usedBytes.toFloat() / limitBytes.coerceAtLeast(1)
    val remainingBytes: Long get() = if (isPremium) Long.MAX_VALUE else (limitBytes - usedBytes).coerceAtLeast(0)
    val isLimitExceeded: Boolean get() = !isPremium && usedBytes >= limitBytes
}
