/*
 * Lazy-list item that passes the invited count, paid count, USD balance and total USD earned from
 * info into a StatsGrid.
 */
package com.talrario.android.cabinet.referral

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.talrario.android.data.api.ReferralInfoData

/**
 * Stats grid
 */
private class StatsGridItem(
    private val info: ReferralInfoData
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer?, p3: Int) {
        // The balance and totalEarned parameters receive the USD fields balanceUsd and
        // totalEarnedUsd.
        StatsGrid(
        totalInvited = info.totalInvited,
        paidCount = info.paidCount,
        balance = info.balanceUsd,
        totalEarned = info.totalEarnedUsd
    )
    }
}
