package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * The payment id is sent as an integer under "payment_id".
 */
data class ConfirmPaymentRequest(
    @SerializedName("payment_id") val paymentId: Int
)
