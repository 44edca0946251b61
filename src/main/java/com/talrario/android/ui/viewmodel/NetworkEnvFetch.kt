package com.talrario.android.ui.viewmodel

/**
 * Получение JSON сетевого окружения через MainViewModel.
 */
internal class NetworkEnvFetch(
    private val viewModel: MainViewModel,
) {
    /**
     * The JSON is passed through unchanged, and any exception from the view model reaches the
     * caller.
     */
    suspend operator fun invoke(): String = viewModel.fetchNetworkEnvJson()
}
