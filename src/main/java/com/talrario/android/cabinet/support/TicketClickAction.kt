package com.talrario.android.cabinet.support

import com.talrario.android.data.api.TicketInfo

/**
 * Click handler bound to one ticket, so a card's click reports that ticket.
 */
internal class TicketClickAction(
    private val onTicketClick: (TicketInfo) -> Unit,
    private val ticket: TicketInfo
) : Function0<Unit> {
    override operator fun invoke() {
        onTicketClick(ticket)
    }
}
