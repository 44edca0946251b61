/*
 * Content for the withdrawal button row. While a withdrawal is running it shows a small white
 * spinner; otherwise it shows a text label chosen by canWithdraw.
 */
package com.talrario.android.cabinet.referral

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Withdrawal button with content
 */
private class WithdrawalButtonContent(
    private val isWithdrawing: Boolean,
    private val canWithdraw: Boolean
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(p1: RowScope, p2: Composer?, p3: Int) {
        // isWithdrawing takes priority, so the spinner shows even when canWithdraw is false.
        if (isWithdrawing) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        } else {
        // There are two fixed labels: one for when withdrawal is allowed and one for insufficient
        // funds.
        Text(if (canWithdraw) "Вывести" else "Недостаточно средств")
        }
    }
}
