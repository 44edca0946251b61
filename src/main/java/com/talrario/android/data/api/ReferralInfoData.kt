/*
 * Holds a referral summary decoded by Gson, which maps each snake_case JSON key through
 * SerializedName onto a Kotlin property: code and link, tier, counts, USD balances and withdrawal
 * settings.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

/**
 * cryptoWallet and nextTier are the only nullable fields, and nextTier also defaults to null when
 * the object is built in Kotlin without it.
 */
data class ReferralInfoData(
    @SerializedName("ref_code")          val refCode: String,
    @SerializedName("ref_url")           val refUrl: String,
    @SerializedName("tier")              val tier: String,
    @SerializedName("tier_name")         val tierName: String,
    @SerializedName("commission_percent") val commissionPercent: Int,
    @SerializedName("total_invited")     val totalInvited: Int,
    @SerializedName("paid_count")        val paidCount: Int,
    @SerializedName("balance_usd")       val balanceUsd: Double,
    @SerializedName("total_earned_usd")  val totalEarnedUsd: Double,
    @SerializedName("min_withdrawal")    val minWithdrawal: Double,
    @SerializedName("can_withdraw")      val canWithdraw: Boolean,
    @SerializedName("crypto_wallet")     val cryptoWallet: String?,
    @SerializedName("next_tier")         val nextTier: NextTierInfo? = null
)
