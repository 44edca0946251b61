/*
 * Holds the list of AppNotification items under the notifications key.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class NotificationsData(
    @SerializedName("notifications") val notifications: List<AppNotification>
)
