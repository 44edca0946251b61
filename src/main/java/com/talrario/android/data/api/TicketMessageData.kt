package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TicketMessageData(
    @SerializedName("id") val id: Int
)
