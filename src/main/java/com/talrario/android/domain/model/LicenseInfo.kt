package com.talrario.android.domain.model

import java.util.concurrent.TimeUnit

/** Активная лицензия устройства. Время — в миллисекундах. */
data class LicenseInfo(
    val activationCode: String,
    val planName: String,
    val planType: PlanType,
    val expiresAt: Long,
    val deviceLimit: Int,
    val activeDevices: Int,
    val activatedAt: Long = System.currentTimeMillis(),
) {
    val isExpired: Boolean get() = System.currentTimeMillis() >= expiresAt

    val daysUntilExpiry: Long
        get() = TimeUnit.MILLISECONDS.toDays(expiresAt - System.currentTimeMillis())

    companion object {
        /** The server may send the expiry in seconds: values below 10^12 are taken as seconds. */
        fun normaliseExpiry(raw: Long): Long =
            if (raw in 1 until 1_000_000_000_000L) raw * 1000 else raw
    }
}
