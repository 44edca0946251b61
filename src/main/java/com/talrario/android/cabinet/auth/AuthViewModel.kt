/*
 * Runs a sign-in screen with three form modes. Each of login, register and resetPassword first
 * checks its input on the calling thread. The first check that fails is written as an Error tagged
 * with the field at fault, and the method returns. Only then does it launch a coroutine that sets
 * Loading, calls the API and ends in Success or Error. Successful login and registration, and
 * OAuth tokens passed in from outside, are saved through the token store, and logout clears them.
 * The screen watches authState and currentMode, while the OAuth callbacks and clearError only move
 * authState between states.
 */
package com.talrario.android.cabinet.auth

import android.util.Log
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.LoginRequest
import com.talrario.android.data.api.RegisterRequest
import com.talrario.android.data.api.ResetPasswordRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.TokenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel для экрана авторизации.
 * Управляет состоянием формы, валидацией и вызовами API.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val api: TalrarioApi,
    private val tokenStore: TokenStore,
) : ViewModel() {

    companion object {
        private const val TAG = "AuthViewModel"
    }

    /** Состояние экрана авторизации */
    sealed class AuthState {
        /** Начальное состояние — форма показана */
        object Idle : AuthState()
        /** Идёт запрос */
        object Loading : AuthState()
        /** Успешный результат */
        data class Success(val message: String) : AuthState()
        /** Ошибка с описанием */
        data class Error(val message: String, val field: ErrorField? = null) : AuthState()
    }

    /** Поле, в котором произошла ошибка */
    enum class ErrorField { EMAIL, PASSWORD, PASSWORD_CONFIRM, GENERAL }

    /** Режим формы: вход / регистрация / сброс пароля */
    enum class AuthMode { LOGIN, REGISTER, FORGOT_PASSWORD }

    // --- State flows ---

    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    /**
     * Read-only view handed to the UI; every write goes through _authState inside this class.
     */
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Starts in LOGIN and returns to LOGIN on logout; setMode is the only other writer.
     */
    private val _currentMode = MutableStateFlow(AuthMode.LOGIN)
    val currentMode: StateFlow<AuthMode> = _currentMode.asStateFlow()

    /**
     * These hold the last input that passed validation, stored before the request result is known.
     * Only login writes _lastPassword; register and resetPassword update just the email.
     */
    private var _lastEmail = ""
    private var _lastPassword = ""

    // --- Публичный API ---

    /** Переключить режим формы */
    fun setMode(mode: AuthMode) {
        _currentMode.value = mode
        // Switching mode drops any leftover Error, Success or Loading, so the new mode starts from
        // Idle.
        _authState.value = AuthState.Idle
    }

    /** Вход по email/паролю */
    fun login(email: String, password: String) {
        // Валидация
        if (email.isBlank()) {
            _authState.value = AuthState.Error("Введите email", ErrorField.EMAIL)
            return
        }
        // In login a blank password is reported before a malformed email, so "abc" with an empty
        // password yields the PASSWORD error, not the email format error.
        if (password.isBlank()) {
            _authState.value = AuthState.Error("Введите пароль", ErrorField.PASSWORD)
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _authState.value = AuthState.Error("Некорректный email", ErrorField.EMAIL)
            return
        }

        // Saved even if the request later fails, so getLastEmail and getLastPassword can return
        // this input afterwards.
        _lastEmail = email
        _lastPassword = password

        viewModelScope.launch {
            // Loading is set inside the coroutine, after the validation checks and before the
            // suspending API call.
            _authState.value = AuthState.Loading
            try {
                val resp = api.login(LoginRequest(email = email, password = password))
                // Both conditions are needed: a response marked success but with null data is
                // treated as a failure and shows resp.error or the default text.
                if (resp.success && resp.data != null) {
                    val data = resp.data
                    // Tokens are written before Success is published, so anything reacting to
                    // Success finds them through isLoggedIn.
                    tokenStore.saveTokens(data.accessToken, data.refreshToken, data.expiresIn)
                    Log.i(TAG, "Login successful for ${data.user.email}")
                    _authState.value = AuthState.Success("Вход выполнен")
                } else {
                    // The server's error text is used when present, otherwise a local fallback;
                    // the error is GENERAL because it is not tied to a form field.
                    _authState.value = AuthState.Error(
                        resp.error ?: "Ошибка входа",
                        ErrorField.GENERAL
                    )
                }
            } catch (e: Exception) {
                // Any exception from the request or from saving tokens ends here and is shown with
                // a network-error prefix plus the exception message.
                Log.e(TAG, "Login error: ${e.message}")
                _authState.value = AuthState.Error(
                    "Ошибка сети: ${e.message}",
                    ErrorField.GENERAL
                )
            }
        }
    }

    /** Регистрация нового аккаунта */
    fun register(email: String, password: String, passwordConfirm: String) {
        // Валидация
        if (email.isBlank()) {
            _authState.value = AuthState.Error("Введите email", ErrorField.EMAIL)
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _authState.value = AuthState.Error("Некорректный email", ErrorField.EMAIL)
            return
        }
        // Length counts UTF-16 chars, so "abcdefg" (7) fails and "abcdefgh" (8) passes. The email
        // is checked first, so a bad email with a short password reports only the email.
        if (password.length < 8) {
            _authState.value = AuthState.Error(
                "Пароль минимум 8 символов",
                ErrorField.PASSWORD
            )
            return
        }
        // Compared after the length check, so "short" against "other" reports the length error,
        // not the mismatch.
        if (password != passwordConfirm) {
            _authState.value = AuthState.Error(
                "Пароли не совпадают",
                ErrorField.PASSWORD_CONFIRM
            )
            return
        }

        _lastEmail = email

        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                // passwordConfirm is sent to the server as well as checked locally.
                val resp = api.register(
                    RegisterRequest(
                        email = email,
                        password = password,
                        passwordConfirm = passwordConfirm
                    )
                )
                if (resp.success && resp.data != null) {
                    val data = resp.data
                    tokenStore.saveTokens(data.accessToken, data.refreshToken, data.expiresIn)
                    Log.i(TAG, "Registration successful for ${data.user.email}")
                    _authState.value = AuthState.Success("Регистрация выполнена")
                } else {
                    _authState.value = AuthState.Error(
                        resp.error ?: "Ошибка регистрации",
                        ErrorField.GENERAL
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Register error: ${e.message}")
                _authState.value = AuthState.Error(
                    "Ошибка сети: ${e.message}",
                    ErrorField.GENERAL
                )
            }
        }
    }

    /** Восстановление пароля */
    fun resetPassword(email: String) {
        if (email.isBlank()) {
            _authState.value = AuthState.Error("Введите email", ErrorField.EMAIL)
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _authState.value = AuthState.Error("Некорректный email", ErrorField.EMAIL)
            return
        }

        _lastEmail = email

        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                val resp = api.resetPassword(ResetPasswordRequest(email = email))
                // Unlike login and register, success here does not require data; the message falls
                // back to a local text when data or its message is null.
                if (resp.success) {
                    val msg = resp.data?.message
                        ?: "Инструкции отправлены на email"
                    _authState.value = AuthState.Success(msg)
                } else {
                    _authState.value = AuthState.Error(
                        resp.error ?: "Ошибка восстановления пароля",
                        ErrorField.GENERAL
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Reset password error: ${e.message}")
                _authState.value = AuthState.Error(
                    "Ошибка сети: ${e.message}",
                    ErrorField.GENERAL
                )
            }
        }
    }

    /**
     * OAuth: сохранение полученных токенов.
     * @param accessToken access token
     * @param refreshToken refresh token
     * @param expiresIn Время жизни access token
     */
    fun onOAuthSuccess(accessToken: String, refreshToken: String, expiresIn: Long) {
        // Loading is not set here; onOAuthStarted is the OAuth method that sets it.
        viewModelScope.launch {
            try {
                tokenStore.saveTokens(accessToken, refreshToken, expiresIn)
                Log.i(TAG, "OAuth tokens saved successfully")
                _authState.value = AuthState.Success("Вход выполнен")
            } catch (e: Exception) {
                Log.e(TAG, "OAuth token save error: ${e.message}")
                _authState.value = AuthState.Error(
                    "Ошибка авторизации: ${e.message}",
                    ErrorField.GENERAL
                )
            }
        }
    }

    /** OAuth: ошибка */
    fun onOAuthError(message: String) {
        Log.w(TAG, "OAuth error: $message")
        // The message is shown as given, without the network-error prefix that the API methods
        // add.
        _authState.value = AuthState.Error(message, ErrorField.GENERAL)
    }

    /** OAuth: начался процесс (загрузка) */
    fun onOAuthStarted() {
        _authState.value = AuthState.Loading
    }

    /** OAuth: открыт в браузере */
    fun onOAuthBrowserOpen() {
        // Moves authState back to Idle from whatever it was, such as the Loading set by
        // onOAuthStarted.
        _authState.value = AuthState.Idle
    }

    /** Очистить ошибку */
    fun clearError() {
        // Only an Error is cleared; Loading and Success stay, so calling this during a request
        // keeps the Loading state.
        if (_authState.value is AuthState.Error) {
            _authState.value = AuthState.Idle
        }
    }

    /** Получить сохранённый email */
    fun getLastEmail(): String = _lastEmail

    /** Получить сохранённый пароль */
    fun getLastPassword(): String = _lastPassword

    /** Проверить, есть ли сохранённые токены */
    fun isLoggedIn(): Boolean = tokenStore.hasTokens()

    /** Выйти — очистить токены и сбросить форму */
    fun logout() {
        // Tokens are cleared synchronously and the form returns to LOGIN, while _lastEmail and
        // _lastPassword keep their values.
        tokenStore.clear()
        _authState.value = AuthState.Idle
        _currentMode.value = AuthMode.LOGIN
    }
}
