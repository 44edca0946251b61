/*
 * Request body for avatar selection, sending the chosen name under the JSON key avatar_name.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class SelectAvatarRequest(
    @SerializedName("avatar_name") val avatarName: String
)
