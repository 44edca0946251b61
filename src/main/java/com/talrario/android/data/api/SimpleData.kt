package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class SimpleData(
    @SerializedName("message") val message: String? = null
)
