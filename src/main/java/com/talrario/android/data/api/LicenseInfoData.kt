/*
 * Pairs a has_license flag, false by default, with nullable license details.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class LicenseInfoData(
    @SerializedName("license") val license: LicenseDetailData?,
    @SerializedName("has_license") val hasLicense: Boolean = false
)
