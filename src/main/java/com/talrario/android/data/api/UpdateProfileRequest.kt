package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Null fields are left out of the body, so only the given ones change.
 */
data class UpdateProfileRequest(
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("telegram_username") val telegramUsername: String? = null,
    @SerializedName("theme") val theme: String? = null
)
