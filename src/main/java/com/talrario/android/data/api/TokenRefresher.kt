package com.talrario.android.data.api

import androidx.lifecycle.ViewModel
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.AuthManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Shared token refresh for the view models: runs [AuthManager.refreshToken] and answers the new
 * access token, or null when the refresh failed.
 */
@Singleton
class TokenRefresher @Inject constructor(
    private val authManager: AuthManager,
    private val tokenStore: TokenStore,
) {
    suspend fun refreshSync(): String? =
        if (authManager.refreshToken().isSuccess) tokenStore.getAccessToken() else null

    suspend fun newToken(requester: ViewModel): String? = refreshSync()
}
