/*
 * Refresh action for a top app bar that asks the view model to reload the overview data when
 * tapped.
 */
package com.talrario.android.cabinet.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class RefreshIconButton(
    private val viewModel: OverviewViewModel,
) {

    @Composable
    operator fun invoke(topAppBarScope: RowScope) {
        // Passes true, while the error view's retry calls loadOverview with no argument.
        IconButton(
            onClick = { viewModel.loadOverview(true) },
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Обновить",
                tint = Color.White,
            )
        }
    }
}
