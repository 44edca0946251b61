/*
 * Carries the JSON fields payment_id, payment_url and status, which Gson maps onto these
 * properties.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class PaymentUrlData(
    @SerializedName("payment_id") val paymentId: Int,
    @SerializedName("payment_url") val paymentUrl: String,
    @SerializedName("status") val status: String
)
