package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * Request body with a subject and message for a new ticket.
 */
data class CreateTicketRequest(
    @SerializedName("subject") val subject: String,
    @SerializedName("message") val message: String
)
