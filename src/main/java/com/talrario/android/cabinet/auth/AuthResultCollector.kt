/*
 * Forwards each OAuth result collected from a flow to AuthViewModel: a success passes its access
 * token, refresh token and expiry, and both an error and a cancellation go to onOAuthError.
 */
package com.talrario.android.cabinet.auth

import com.talrario.android.ui.oauth.OAuthLauncher
import kotlinx.coroutines.flow.FlowCollector

/**
 * Переносит результат OAuth в AuthViewModel.
 */
internal class AuthResultCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<OAuthLauncher.OAuthResult> {
    override suspend fun emit(value: OAuthLauncher.OAuthResult) {
        // A cancellation carries no message of its own, so it reports the fixed text "Авторизация
        // отменена" through the same error path as a failure.
        when (value) {
            is OAuthLauncher.OAuthResult.Success -> viewModel.onOAuthSuccess(
                value.accessToken,
                value.refreshToken,
                value.expiresIn,
            )

            is OAuthLauncher.OAuthResult.Error -> viewModel.onOAuthError(value.message)
            is OAuthLauncher.OAuthResult.Cancelled -> viewModel.onOAuthError("Авторизация отменена")
        }
    }
}
