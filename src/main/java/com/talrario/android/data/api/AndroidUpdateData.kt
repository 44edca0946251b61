package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class AndroidUpdateData(
    @SerializedName("version") val version: String?,
    @SerializedName("min_supported_version") val minSupportedVersion: String?,
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("changelog") val changelog: String?,
    @SerializedName("sha256") val sha256: String?
)
