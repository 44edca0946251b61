package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TrafficData(
    @SerializedName("date") val date: String? = null
)
