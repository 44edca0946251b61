/*
 * Renders one payment as a list card, with the status colour and text computed by the view model
 * from the payment's status.
 */
package com.talrario.android.cabinet.payments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talrario.android.data.api.PaymentInfo

@Composable
private fun LazyItemScope.PaymentItem(
    payment: PaymentInfo,
    viewModel: PaymentHistoryViewModel,
    selectedPayment: MutableState<PaymentInfo>,
    showConfirmDialog: MutableState<Boolean>
) {
    val statusColor = viewModel.getStatusColor(payment.status)
    val statusText = viewModel.getStatusText(payment.status)
    // A tap sets the selected payment and the dialog flag together, so the confirm dialog opens
    // for this payment.
    PaymentCard(
        payment, statusColor, statusText,
        { selectedPayment.value = payment; showConfirmDialog.value = true }
    )
}
