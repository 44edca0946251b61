package com.talrario.android.cabinet.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.talrario.android.data.api.TicketInfo

/**
 * Renders one ticket card for a lazy list, resolving status color and text per row.
 */
internal class TicketItemContent(
    private val items: List<TicketInfo>,
    private val getStatusColor: (String) -> Color,
    private val getStatusText: (String) -> String,
    private val onTicketClick: (TicketInfo) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val ticket = items[index]
        val statusColor = getStatusColor(ticket.status)
        val statusText = getStatusText(ticket.status)
        // Remembered per handler and ticket so the card keeps the same click object across
        // recompositions until either changes.
        val onClick = remember(onTicketClick, ticket) {
            TicketClickAction(onTicketClick, ticket)
        }
        TicketCard(
            ticket,
            statusColor,
            statusText,
            onClick
        )
    }
}
