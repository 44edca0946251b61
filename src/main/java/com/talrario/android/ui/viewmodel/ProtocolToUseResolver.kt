package com.talrario.android.ui.viewmodel

class ProtocolToUseResolver(private val viewModel: MainViewModel) {
    /**
     * Delegates to the view model to pick the next protocol for a server change.
     */
    suspend operator fun invoke() = viewModel.rotateProtocolForServerChange()
}
