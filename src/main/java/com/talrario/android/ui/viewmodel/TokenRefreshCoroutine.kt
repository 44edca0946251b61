package com.talrario.android.ui.viewmodel

/**
 * Runs the view model's token refresh and suspends until refreshSync returns.
 */
class TokenRefreshCoroutine(private val viewModel: MainViewModel) {
    suspend operator fun invoke() = viewModel.tokenRefresher.refreshSync()
}
