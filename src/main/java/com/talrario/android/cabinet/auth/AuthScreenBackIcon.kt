/*
 * Draws the white back-arrow icon for the authorization screen, with "Назад" as its content
 * description.
 */
package com.talrario.android.cabinet.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Иконка кнопки «Назад» на экране авторизации.
 */
internal object AuthScreenBackIcon {
    /**
     * The operator invoke on an object lets callers write AuthScreenBackIcon() as if calling a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Назад",
            tint = Color.White,
        )
    }
}
