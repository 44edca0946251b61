/*
 * Activates a license key through the repository in viewModelScope and publishes the outcome as a
 * single status line that the screen observes through activationResult.
 */
package com.talrario.android.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.repository.LicenseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel для экрана licensing
 */
@HiltViewModel
class LicenseViewModel @Inject constructor(
    private val repo: LicenseRepository
) : ViewModel() {

    private val _result = MutableStateFlow<String?>(null)
    /**
     * Stays null until the first activation finishes, and each later call overwrites the previous
     * message.
     */
    val activationResult: StateFlow<String?> = _result

    fun activate(key: String) {
        viewModelScope.launch {
            val r = repo.activateLicense(key)
            // Success shows the plan name of the returned license; failure shows the exception
            // message after a cross mark.
            _result.value = if (r.isSuccess) {
                "✓ Лицензия активирована: ${r.getOrNull()?.planName}"
            } else {
                "✗ ${r.exceptionOrNull()?.message}"
            }
        }
    }

    fun startQrScan() {
    }
}
