package com.talrario.android.cabinet.support

import androidx.compose.ui.graphics.Color

/**
 * Function-typed adapter that hands the status-to-color lookup to the view model.
 */
internal class StatusColorMapper(
    private val viewModel: SupportViewModel
) : (String) -> Color {
    override fun invoke(it: String): Color {
        return viewModel.getStatusColor(it)
    }
}
