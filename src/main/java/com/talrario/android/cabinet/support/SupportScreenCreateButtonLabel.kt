/*
 * Default-colored text label typed as a RowScope content lambda, the shape Material buttons accept
 * as content.
 */
package com.talrario.android.cabinet.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SupportScreenCreateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Создать")
}
