/*
 * Wraps the JSON plans array, with each element parsed into a PlanDto.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class PlansData(
    @SerializedName("plans") val plans: List<PlanDto>
)
