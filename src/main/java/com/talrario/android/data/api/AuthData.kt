package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Tokens and account of a login or registration; expiresIn is in seconds.
 */
data class AuthData(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("user") val user: UserDto
)
