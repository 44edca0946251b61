/*
 * Holds a single Int read from the JSON key count.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class NotificationCountData(
    @SerializedName("count") val count: Int
)
