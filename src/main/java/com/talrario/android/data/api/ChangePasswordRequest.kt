package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * The request carries the new password twice, as "new_password" and "new_password_confirmation".
 */
data class ChangePasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    @SerializedName("new_password") val newPassword: String,
    @SerializedName("new_password_confirmation") val newPasswordConfirmation: String
)
