/*
 * Wraps the list of referral entries held under the JSON key referrals.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class ReferralStatsData(
    @SerializedName("referrals") val referrals: List<ReferralItem>
)
