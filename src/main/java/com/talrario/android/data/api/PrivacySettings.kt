/*
 * Holds the user's privacy choices, with Gson mapping each flag to its snake_case JSON key.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class PrivacySettings(
    @SerializedName("logging_enabled")
    val loggingEnabled: Boolean = false,
    @SerializedName("analytics_enabled")
    val analyticsEnabled: Boolean = true
)
