/*
 * Draws the entry at index p2 of items as a ReferralItemCard inside a lazy list.
 */
package com.talrario.android.cabinet.referral

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.talrario.android.data.api.ReferralItem

/**
 * Items LazyList
 */
private class ReferralItemSlot(
    private val items: List<Any>
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer?, p4: Int) {
        // Every entry reached this way must be a ReferralItem, or the cast throws.
        val item = items[p2] as ReferralItem
        ReferralItemCard(item = item)
    }
}
