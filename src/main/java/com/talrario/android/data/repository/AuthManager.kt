/*
 * Tracks whether the user is signed in as a StateFlow backed by TokenStore. init restores an
 * Authenticated state from an unexpired stored access token. login and handleOAuthToken save
 * tokens first and then publish Authenticated. refreshToken renews the stored tokens and signs the
 * user out when the server rejects the refresh. logout clears tokens synchronously, then resets
 * the license cache and traffic monitor in the background. Those two dependencies come through
 * dagger.Lazy, so they are only created on their first get().
 */
package com.talrario.android.data.repository

import com.talrario.android.data.api.LoginRequest
import com.talrario.android.data.api.RefreshRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.TokenStore
import com.talrario.android.domain.model.AuthState
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.User
import com.talrario.android.service.TrafficMonitor
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class AuthManager @Inject constructor(
    private val api: TalrarioApi,
    private val tokenStore: TokenStore,
    private val licenseRepo: dagger.Lazy<LicenseRepository>,
    private val trafficMonitor: dagger.Lazy<TrafficMonitor>,
) {
    /**
     * The state starts as NotAuthenticated. Only this class writes it; other code reads authState.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.NotAuthenticated)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    init {
        // Check if we have stored tokens (synchronous)
        val access = tokenStore.getAccessToken()
        val expired = tokenStore.isTokenExpired
        // Both conditions must hold. A stored token that has expired leaves the state
        // NotAuthenticated, and no refresh is attempted here.
        if (access != null && !expired) {
            // For now, create a placeholder user.
            _authState.value = AuthState.Authenticated(
                user = User(id = 0, email = "", username = "", avatarUrl = null),
                accessToken = access,
            )
        }
    }

    suspend fun login(email: String, password: String): Result<Unit> {
        // Loading is published before the network call. Every path below replaces it with
        // Authenticated or Error.
        _authState.value = AuthState.Loading
        return try {
            val response = api.login(LoginRequest(email, password))
            // A success flag with null data is treated as a failure.
            if (response.success && response.data != null) {
                val data = response.data
                // Tokens are saved before the state changes, so anything reacting to Authenticated
                // finds them already stored.
                tokenStore.saveTokens(data.accessToken, data.refreshToken, data.expiresIn)
                _authState.value = AuthState.Authenticated(
                    user = User(data.user.id, data.user.email, data.user.username, data.user.avatarUrl),
                    accessToken = data.accessToken,
                )
                Result.success(Unit)
            } else {
                val error = response.error ?: "Login failed"
                _authState.value = AuthState.Error(error)
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            // This catches every exception, including network errors. A null message becomes
            // "Network error".
            _authState.value = AuthState.Error(e.message ?: "Network error")
            Result.failure(e)
        }
    }

    /**
     * Never sets Loading. On success only the stored tokens change, and authState is left as it
     * is.
     */
    suspend fun refreshToken(): Result<Unit> {
        val refreshToken = tokenStore.getRefreshToken()
            ?: return Result.failure(Exception("No refresh token").also { _authState.value = AuthState.NotAuthenticated })

        return try {
            val response = api.refreshToken(RefreshRequest(refreshToken))
            if (response.success && response.data != null) {
                val data = response.data
                tokenStore.saveTokens(data.accessToken, data.refreshToken, data.expiresIn)
                Result.success(Unit)
            } else {
                // On a server rejection the tokens are cleared before the state switches to
                // NotAuthenticated.
                tokenStore.clear()
                _authState.value = AuthState.NotAuthenticated
                Result.failure(Exception(response.error ?: "Refresh failed"))
            }
        } catch (e: IOException) {
            // A network failure keeps the stored tokens so a later refresh can retry.
            Result.failure(e)
        } catch (e: Exception) {
            // Any other thrown exception clears the tokens and signs the user out.
            tokenStore.clear()
            _authState.value = AuthState.NotAuthenticated
            Result.failure(e)
        }
    }

    /**
     * Makes no network call. It stores tokens the caller already holds and passes expiresIn to
     * TokenStore unchanged.
     */
    fun handleOAuthToken(accessToken: String, refreshToken: String, expiresIn: Long, user: User) {
        tokenStore.saveTokens(accessToken, refreshToken, expiresIn)
        _authState.value = AuthState.Authenticated(user, accessToken)
    }

    fun logout() {
        // Сначала — синхронно: гарантируем, что токен снят.
        tokenStore.clear()

        // The try covers only launching the coroutine. Errors inside it are absorbed by the
        // runCatching blocks.
        try {
            // Каждая очистка в своём runCatching, чтобы сбой одной не отменил другую.
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                runCatching { licenseRepo.get().clearCache() }
                runCatching {
                    val monitor = trafficMonitor.get()
                    // Resets the monitor to the FREE plan, with an empty second argument, and then
                    // reloads today's usage.
                    monitor.configure(PlanType.FREE, "")
                    monitor.loadTodayUsage()
                }
            }
        } catch (e: Exception) {
        }

        // Set without waiting for the background cleanup.
        _authState.value = AuthState.NotAuthenticated
    }

    /**
     * Answers from TokenStore, not from authState, so the two are separate sources of truth.
     */
    fun isAuthenticated(): Boolean = tokenStore.hasTokens()

    fun isTokenExpired(): Boolean = tokenStore.isTokenExpired
}
