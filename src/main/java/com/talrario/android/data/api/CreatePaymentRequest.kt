package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Amount is a Double, so sent values follow floating-point rounding.
 */
data class CreatePaymentRequest(
    @SerializedName("plan_id") val planId: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("duration_months") val durationMonths: Int,
    @SerializedName("payment_method") val paymentMethod: String
)
