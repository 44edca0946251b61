package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TicketDetailData(
    @SerializedName("id") val id: Int,
    @SerializedName("subject") val subject: String,
    @SerializedName("status") val status: String,
    @SerializedName("messages") val messages: List<TicketMessage>
)
