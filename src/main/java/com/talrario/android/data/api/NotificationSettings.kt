/*
 * Holds the user's per-channel notification choices, serialized by Gson under the annotated field
 * names.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class NotificationSettings(
    @SerializedName("email")
    val email: Boolean = true,
    @SerializedName("push")
    val push: Boolean = true,
    @SerializedName("telegram")
    val telegram: Boolean = false
)
