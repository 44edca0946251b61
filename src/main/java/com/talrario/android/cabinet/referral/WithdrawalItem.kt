/*
 * Lazy-list item that draws a WithdrawalCard from the captured referral info plus live view-model
 * state. Balance, minimum withdrawal, eligibility and wallet come from info, while isWithdrawing
 * is read from state on each invocation. Entering a wallet only sets the shared showWalletDialog
 * flag to true, and withdrawing is handed to the view model.
 */
package com.talrario.android.cabinet.referral

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talrario.android.data.api.ReferralInfoData

/**
 * Withdrawal card
 */
private class WithdrawalItem(
    private val info: ReferralInfoData,
    private val viewModel: ReferralViewModel,
    private val state: State<ReferralViewModel.ReferralState>,
    private val showWalletDialog: MutableState<Boolean>
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer?, p3: Int) {
        WithdrawalCard(
        balance = info.balanceUsd,
        minWithdrawal = info.minWithdrawal,
        canWithdraw = info.canWithdraw,
        cryptoWallet = info.cryptoWallet,
        isWithdrawing = state.value.isWithdrawing,
        onEnterWallet = { showWalletDialog.value = true },
        onWithdraw = { viewModel.requestWithdrawal() }
    )
    }
}
