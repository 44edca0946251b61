/*
 * Describes a tier by name, its minimum license count and its whole-number commission percent.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class NextTierInfo(
    @SerializedName("name") val name: String,
    @SerializedName("min_licenses") val minLicenses: Int,
    @SerializedName("commission_percent") val commissionPercent: Int
)
