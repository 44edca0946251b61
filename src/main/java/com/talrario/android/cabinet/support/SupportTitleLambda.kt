package com.talrario.android.cabinet.support

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Top bar title for the support screen; it reads state.value at composition, so it recomposes
 * whenever the selected ticket changes.
 */
class SupportTitleLambda(
    private val state: State<SupportViewModel.SupportState>
) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (state.value.selectedTicket == null) "Поддержка" else "Тикет #${state.value.selectedTicket?.id}",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
