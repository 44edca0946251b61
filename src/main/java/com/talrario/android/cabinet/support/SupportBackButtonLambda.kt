package com.talrario.android.cabinet.support

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class SupportBackButtonLambda(
    private val state: State<SupportViewModel.SupportState>,
    private val viewModel: SupportViewModel,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Inside a ticket the button returns to the list, otherwise it leaves the screen
        val onClick: () -> Unit = remember(state, viewModel, onBack) {
            {
                if (state.value.selectedTicket != null) {
                    viewModel.clearSelectedTicket()
                } else {
                    onBack()
                }
            }
        }
        IconButton(
            onClick = onClick,
            content = {
                SupportBackIconLambda(state = state).invoke()
            }
        )
    }
}
