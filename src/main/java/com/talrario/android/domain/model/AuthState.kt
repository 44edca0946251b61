package com.talrario.android.domain.model

/** Состояние входа в аккаунт. */
sealed class AuthState {
    object NotAuthenticated : AuthState()
    object Loading : AuthState()
    data class Authenticated(val user: User, val accessToken: String) : AuthState()
    data class Error(val message: String) : AuthState()
}
