/*
 * Request body that Gson writes with the token under refresh_token.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token") val refreshToken: String
)
