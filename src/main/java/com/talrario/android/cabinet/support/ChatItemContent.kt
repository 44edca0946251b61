package com.talrario.android.cabinet.support

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talrario.android.data.api.TicketMessage

/**
 * Renders one chat message row for a lazy list, looked up by index.
 */
internal class ChatItemContent(
    private val items: List<TicketMessage>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val message = items[index]
        ChatMessageItem(message)
        // Fixed 12dp gap after every message, including the last, spaces the chat rows.
        Spacer(Modifier.height(12.dp))
    }
}
