package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Envelope of every API reply: {success, data, error, code}. data is null on failure.
 */
data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: T? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("code") val code: Int? = null
)
