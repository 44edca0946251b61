/*
 * Lazy-list item that shows progress toward the next tier. The paid count comes from info, and the
 * next tier's name, minimum license count and commission come from info.nextTier. The progress
 * value is requested from the view model on each invocation.
 */
package com.talrario.android.cabinet.referral

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.talrario.android.data.api.ReferralInfoData

/**
 * Tier progress bar
 */
private class TierProgressItem(
    private val info: ReferralInfoData,
    private val viewModel: ReferralViewModel
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer?, p3: Int) {
        TierProgressCard(
        paidCount = info.paidCount,
        nextTierName = info.nextTier.name,
        nextTierMin = info.nextTier.minLicenses,
        nextTierCommission = info.nextTier.commissionPercent,
        progress = viewModel.calculateTierProgress()
    )
    }
}
