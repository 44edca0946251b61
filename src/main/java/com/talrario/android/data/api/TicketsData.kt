package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TicketsData(
    @SerializedName("tickets") val tickets: List<TicketInfo>
)
