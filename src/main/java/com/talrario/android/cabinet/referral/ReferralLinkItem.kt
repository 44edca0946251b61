/*
 * Lazy-list item that shows the referral URL and code from info in a ReferralLinkCard and copies
 * the URL to the clipboard when the card's copy action fires.
 */
package com.talrario.android.cabinet.referral

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.talrario.android.data.api.ReferralInfoData

/**
 * Referral link card
 */
private class ReferralLinkItem(
    private val info: ReferralInfoData,
    private val context: Context
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer?, p3: Int) {
        // The copy handler copies refUrl, not refCode, through the captured context.
        ReferralLinkCard(
        refUrl = info.refUrl,
        refCode = info.refCode,
        onCopy = {
            copyToClipboard(context, info.refUrl, "Ссылка скопирована")
        }
    )
    }
}
