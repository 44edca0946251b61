/*
 * Fills a confirm button's row with either a small white progress spinner or a text label, chosen
 * from the view model's confirm state.
 */
package com.talrario.android.cabinet.payments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.ConfirmButtonContent(confirmState: State<PaymentHistoryViewModel.ConfirmState>) {
    // Reading the State value here makes this content recompose whenever the confirm state
    // changes; every state other than Loading shows the label.
    if (confirmState.value is PaymentHistoryViewModel.ConfirmState.Loading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Я оплатил")
    }
}
