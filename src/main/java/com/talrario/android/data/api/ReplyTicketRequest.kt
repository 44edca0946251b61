package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class ReplyTicketRequest(
    @SerializedName("message") val message: String
)
