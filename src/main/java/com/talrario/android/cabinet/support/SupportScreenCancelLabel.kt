/*
 * Gray text label typed as a RowScope content lambda, matching a Material button's content slot.
 */
package com.talrario.android.cabinet.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val SupportScreenCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = Color.Gray)
}
