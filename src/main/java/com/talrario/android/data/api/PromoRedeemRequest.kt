/*
 * Serializes to a JSON object with code and device_id keys.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class PromoRedeemRequest(
    @SerializedName("code") val code: String,
    @SerializedName("device_id") val deviceId: String
)
