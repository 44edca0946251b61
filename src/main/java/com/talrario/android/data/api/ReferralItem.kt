/*
 * One referral entry decoded by Gson, where username, amount and bonus may be null and status and
 * date are plain strings.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class ReferralItem(
    @SerializedName("username") val username: String?,
    @SerializedName("status")   val status: String,
    @SerializedName("date")     val date: String,
    @SerializedName("amount")   val amount: Double?,
    @SerializedName("bonus")    val bonus: Double?
)
