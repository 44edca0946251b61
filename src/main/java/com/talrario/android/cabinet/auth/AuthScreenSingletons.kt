/*
 * Holds one reused composable lambda that draws the authorization back icon.
 */
package com.talrario.android.cabinet.auth

import androidx.compose.runtime.Composable

internal object AuthScreenSingletons {
    val backIconLambda: @Composable () -> Unit = {
        AuthScreenBackIcon()
    }
}
