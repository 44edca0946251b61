package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable, so entries may lack name or url.
 */
data class AvatarInfo(
    @SerializedName("name")
    val name: String?,
    @SerializedName("url")
    val url: String?
)
