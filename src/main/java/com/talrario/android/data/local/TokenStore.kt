package com.talrario.android.data.local

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Access and refresh tokens of the signed-in account, with the access token's expiry. Every
 * instance reads the same preferences file, so a `TokenStore(context)` built by hand sees what the
 * injected one saved.
 */
@Singleton
class TokenStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS, null)?.takeIf { it.isNotBlank() }

    val accessToken: String?
        @JvmName("accessToken") get() = getAccessToken()

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)?.takeIf { it.isNotBlank() }

    /** expiresInSec counts from now. */
    fun saveTokens(accessToken: String, refreshToken: String, expiresInSec: Long) {
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresInSec * 1000)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** Stored tokens only, not expiry. */
    fun hasTokens(): Boolean = getAccessToken() != null

    /** True without an access token or once its expiry has passed. */
    val isTokenExpired: Boolean
        get() = getAccessToken() == null || System.currentTimeMillis() >= prefs.getLong(KEY_EXPIRES_AT, 0L)

    private companion object {
        const val PREFS = "auth_tokens"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES_AT = "expires_at"
    }
}
