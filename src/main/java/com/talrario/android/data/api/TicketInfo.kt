package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TicketInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("subject") val subject: String,
    @SerializedName("status") val status: String,
    @SerializedName("created_at") val createdAt: String? = null
)
