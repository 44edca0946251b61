/*
 * Draws the eye icon that toggles password visibility, choosing the image and the
 * "Скрыть"/"Показать" description from one flag fixed at construction.
 */
package com.talrario.android.cabinet.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Иконка переключения видимости пароля в поле ввода.
 */
internal class AuthPasswordIconLambda(
    private val passwordVisible: Boolean,
) {
    @Composable
    operator fun invoke() {
        // An open eye means the password is currently shown, so the description names the next
        // action, hiding it, and the reverse when it is hidden.
        Icon(
            imageVector = if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
            contentDescription = if (passwordVisible) "Скрыть" else "Показать",
            tint = Color.Gray,
        )
    }
}
