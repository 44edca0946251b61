package com.talrario.android.cabinet.support

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Back icon whose shape mirrors what SupportBackButtonLambda does on click: arrow inside a ticket,
 * close on the list.
 */
class SupportBackIconLambda(
    private val state: State<SupportViewModel.SupportState>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (state.value.selectedTicket != null) Icons.Default.ArrowBack else Icons.Default.Close,
            contentDescription = "Назад",
            tint = Color.White
        )
    }
}
