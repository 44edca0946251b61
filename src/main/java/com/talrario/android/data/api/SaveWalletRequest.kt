/*
 * Request body for the referral wallet call, sending the address under the JSON key
 * wallet_address.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class SaveWalletRequest(
    @SerializedName("wallet_address") val walletAddress: String
)
