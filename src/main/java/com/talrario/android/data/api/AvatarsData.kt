package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * The current field defaults to null when the response omits it.
 */
data class AvatarsData(
    @SerializedName("avatars")
    val avatars: List<AvatarInfo>,
    @SerializedName("current")
    val current: String? = null
)
