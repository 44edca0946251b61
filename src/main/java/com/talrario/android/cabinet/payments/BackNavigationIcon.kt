/*
 * Draws a back-arrow icon button that runs the caller's onBack callback when tapped; it performs
 * no navigation itself.
 */
package com.talrario.android.cabinet.payments

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.ArrowBack, "Назад")
    }
}
