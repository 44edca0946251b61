package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class UpdateNotificationsRequest(
    @SerializedName("email_notifications") val emailNotifications: Boolean? = null,
    @SerializedName("push_notifications") val pushNotifications: Boolean? = null,
    @SerializedName("telegram_notifications") val telegramNotifications: Boolean? = null
)
