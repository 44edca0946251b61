package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Account settings as GET settings returns them; the app's own preferences sit in [settings].
 */
data class SettingsData(
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("telegram") val telegram: String? = null,
    @SerializedName("notifications") val notifications: NotificationSettings? = null,
    @SerializedName("privacy") val privacy: PrivacySettings? = null,
    @SerializedName("settings") val settings: AppSettings? = null
)

data class AppSettings(
    @SerializedName("preferred_theme") val preferredTheme: String? = null
)

typealias SettingsResponse = SettingsData
