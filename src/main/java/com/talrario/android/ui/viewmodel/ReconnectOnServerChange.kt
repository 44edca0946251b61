package com.talrario.android.ui.viewmodel

// Runs when the selected server changes
internal fun MainViewModel.reconnectOnServerChange() {
    // Called when the selected server changes.
    reconnectForServerChange()
}
