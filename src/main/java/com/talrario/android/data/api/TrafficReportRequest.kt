package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class TrafficReportRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("date") val date: String,
    @SerializedName("bytes_down") val bytesDown: Long,
    @SerializedName("bytes_up") val bytesUp: Long,
    @SerializedName("protocol") val protocol: String
)
