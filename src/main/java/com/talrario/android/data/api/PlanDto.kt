/*
 * Describes one plan as Gson reads it from JSON, each property filled from its SerializedName key.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Of these properties, only trafficLimitMb is typed nullable, and it is a Long while the other
 * numbers are Int.
 */
data class PlanDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("price_rub") val priceRub: Int,
    @SerializedName("period_days") val periodDays: Int,
    @SerializedName("device_limit") val deviceLimit: Int,
    @SerializedName("traffic_limit_mb") val trafficLimitMb: Long?,
    @SerializedName("features") val features: List<String>
)
