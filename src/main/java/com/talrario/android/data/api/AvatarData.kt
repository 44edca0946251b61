package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON key "avatar_url" onto avatarUrl.
 */
data class AvatarData(
    @SerializedName("avatar_url") val avatarUrl: String
)
