/*
 * Wraps the JSON payments array, with each element parsed as a PaymentInfo.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class PaymentsData(
    @SerializedName("payments") val payments: List<PaymentInfo>
)
