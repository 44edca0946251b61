/*
 * Holds a promo result whose message is typed non-null, with plan and expiry details optional.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * The null defaults let Kotlin code build one from a message alone.
 */
data class PromoData(
    @SerializedName("message") val message: String,
    @SerializedName("plan") val plan: String? = null,
    @SerializedName("plan_code") val planCode: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("duration_days") val durationDays: Int? = null
)
