package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TicketMessage(
    @SerializedName("id") val id: Int,
    @SerializedName("message") val message: String,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("created_at") val createdAt: String
)
