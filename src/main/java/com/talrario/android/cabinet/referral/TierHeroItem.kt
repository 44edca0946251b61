/*
 * Lazy-list item that shows the current tier, its name and its commission percent from info in a
 * TierHeroCard.
 */
package com.talrario.android.cabinet.referral

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.talrario.android.data.api.ReferralInfoData

/**
 * Tier hero card
 */
private class TierHeroItem(
    private val info: ReferralInfoData,
    private val viewModel: ReferralViewModel
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer?, p3: Int) {
        // The colour is not stored in info; it is requested from the view model for info.tier each
        // time the item is invoked.
        TierHeroCard(
        tier = info.tier,
        tierName = info.tierName,
        commissionPercent = info.commissionPercent,
        tierColor = viewModel.getTierColor(info.tier)
    )
    }
}
