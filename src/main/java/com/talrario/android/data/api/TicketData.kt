package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TicketData(
    @SerializedName("id") val id: Int
)
