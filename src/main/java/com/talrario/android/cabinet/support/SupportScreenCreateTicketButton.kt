/*
 * Builds an icon-plus-text label as a RowScope content lambda, so the calling row lays out its
 * pieces in sequence.
 */
package com.talrario.android.cabinet.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has a null content description, leaving the following text to name the action; the 8dp
 * spacer separates them.
 */
internal val SupportScreenCreateTicketButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, null)
    Spacer(Modifier.width(8.dp))
    Text("Создать тикет")
}
