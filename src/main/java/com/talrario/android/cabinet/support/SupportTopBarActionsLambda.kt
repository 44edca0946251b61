package com.talrario.android.cabinet.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class SupportTopBarActionsLambda(
    private val viewModel: SupportViewModel,
    private val state: State<SupportViewModel.SupportState>
) {
    @Composable
    operator fun invoke(topBarScope: RowScope) {
        // The close action appears only for a selected ticket whose status is not "closed"; a null
        // ticket or one already closed shows nothing.
        if (state.value.selectedTicket != null && state.value.selectedTicket?.status != "closed") {
            // Closes the open ticket and returns to the list afterwards
            val onClick: () -> Unit = remember(viewModel) {
                {
                    // Clearing the selection runs as closeTicket's callback, so the list returns
                    // only after closing reports back.
                    viewModel.closeTicket { viewModel.clearSelectedTicket() }
                }
            }
            IconButton(
                onClick = onClick,
                content = {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            )
        }
    }
}
