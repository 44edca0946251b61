/*
 * Holds one payment record read from JSON, with Gson mapping each snake_case key, such as
 * created_at, onto its matching property.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class PaymentInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("amount") val amount: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("status") val status: String,
    @SerializedName("description") val description: String,
    @SerializedName("created_at") val createdAt: String
)
