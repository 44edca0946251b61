/*
 * Shows a refresh icon button in a row; each tap calls loadPaymentHistory with true on the view
 * model to reload the payment history.
 */
package com.talrario.android.cabinet.payments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.RefreshNavigationIcon(viewModel: PaymentHistoryViewModel) {
    IconButton(onClick = { viewModel.loadPaymentHistory(true) }) {
        Icon(Icons.Default.Refresh, "Обновить")
    }
}
