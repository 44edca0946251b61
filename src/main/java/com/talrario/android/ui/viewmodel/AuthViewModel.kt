/*
 * Connects the sign-in UI to AuthManager. It exposes the manager's auth state flow unchanged, runs
 * password login in a coroutine, opens OAuth sign-in in a Custom Tab and passes logout through.
 * login returns nothing, so the UI must watch authState for its outcome.
 */
package com.talrario.android.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.repository.AuthManager
import com.talrario.android.domain.model.AuthState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authManager: AuthManager,
    @ApplicationContext private val context: Context
) : ViewModel() {
    val authState: StateFlow<AuthState> = authManager.authState

    fun login(email: String, password: String) {
        // viewModelScope cancels the login call if this ViewModel is cleared.
        viewModelScope.launch {
            authManager.login(email, password)
        }
    }

    fun startOAuth(provider: String) {
        val url = "https://vpn-service.example/api/v1/auth/oauth/$provider"
        val intent = CustomTabsIntent.Builder().build()
        // The injected context is the application context, not an Activity, so starting the tab
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.launchUrl(context, Uri.parse(url))
    }

    fun logout() {
        authManager.logout()
    }
}
