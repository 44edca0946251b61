/*
 * Request body that carries only the activation_code string to verify.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class LicenseVerifyRequest(
    @SerializedName("activation_code") val activationCode: String
)
