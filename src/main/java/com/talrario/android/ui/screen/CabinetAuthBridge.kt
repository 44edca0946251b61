package com.talrario.android.ui.screen

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import com.talrario.android.data.local.TokenStore
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Захват JWT из cookie кабинета `talrario_jwt` и запись в [TokenStore].
 *
 * Схема:
 *  1. читаем cookie `talrario_jwt` из [CookieManager] для URL страницы ([syncFromCookies]);
 *  2. декодируем `exp` из JWT → ttl в секундах;
 *  3. сохраняем в [TokenStore] через `saveTokens()`.
 *
 * Секреты (JWT) никогда не логируются — только ttl и сам факт.
 */
object CabinetAuthBridge {

    private const val COOKIE_NAME = "talrario_jwt"
    private const val TAG = "CabinetAuthBridge"

    /** Последний сохранённый JWT — чтобы не записывать один и тот же токен повторно. */
    @Volatile private var lastSaved: String? = null

    /** Один выделенный background-поток, чтобы не блокировать вызывающий поток. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cabinet-auth-bridge").apply { isDaemon = true }
    }

    /**
     * Прочитать JWT из cookie кабинета и записать в [TokenStore].
     * Безопасно вызывать часто — no-op, если токен не изменился.
     * Сетевых вызовов нет — только локальное чтение cookie-джара и
     * распарсивание payload (base64url).
     */
    fun syncFromCookies(context: Context?, pageUrl: String?) {
        if (context == null || pageUrl.isNullOrEmpty()) return
        val appCtx = context.applicationContext
        // All work runs in order on one daemon thread. That serialises reads and writes of
        // lastSaved between concurrent calls.
        io.execute {
            val jwt = readCookie(pageUrl)
            if (jwt == null) {
                // Cookie пропала после ранее сохранённого токена — сессия
                // завершена, сбрасываем TokenStore.
                if (lastSaved != null) {
                    try {
                        TokenStore(appCtx).clear()
                        Log.i(TAG, "jwt cookie gone — TokenStore cleared (logout)")
                    } catch (e: Exception) {
                        Log.w(TAG, "clear TokenStore on logout failed: ${e.message}")
                    }
                }
                // Reset even when clear() failed. The next sync then does not retry the logout but
                // waits for a new cookie.
                lastSaved = null
                return@execute
            }
            // The same JWT seen again is a no-op. This keeps frequent calls from rewriting
            // TokenStore.
            if (jwt == lastSaved) return@execute
            val ttlSec = ttlSeconds(jwt)
            if (ttlSec == null || ttlSec <= 0) {
                // Истёк или не парсится — не сохраняем.
                Log.w(TAG, "skip jwt cookie: unparsable or expired")
                return@execute
            }
            try {
                // refreshToken в cookie нет — оставляем пустым.
                TokenStore(appCtx).saveTokens(jwt, "", ttlSec)
                // Set only after saveTokens succeeds, so a failed save is retried on the next call
                // with the same cookie.
                lastSaved = jwt
                Log.i(TAG, "jwt cookie captured, ttl=${ttlSec}s")
            } catch (e: Exception) {
                Log.e(TAG, "saveTokens failed: ${e.message}")
            }
        }
    }

    /** Достаёт значение cookie `talrario_jwt` для URL кабинета, либо null. */
    private fun readCookie(pageUrl: String): String? {
        // about: pages have no cabinet cookie. Returning null here also counts as a logout if a
        // token was saved earlier.
        if (pageUrl.isEmpty() || pageUrl.startsWith("about:")) return null
        return try {
            val raw = CookieManager.getInstance().getCookie(pageUrl) ?: return null
            // raw вида "a=1; talrario_jwt=eyJ...; b=2"
            raw.split(";")
                .map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE_NAME=") }
                ?.removePrefix("$COOKIE_NAME=")
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "getCookie failed: ${e.message}")
            null
        }
    }

    /** ttl = exp - now, в секундах. null если JWT не парсится. */
    private fun ttlSeconds(jwt: String): Long? {
        val exp = jwtExpiry(jwt) ?: return null
        // A negative result means the token has expired. The caller treats any value <= 0 as a
        // reason to skip.
        return exp - (System.currentTimeMillis() / 1000)
    }

    /** Читает `exp` из payload JWT без проверки подписи. */
    private fun jwtExpiry(jwt: String): Long? {
        val parts = jwt.split(".")
        if (parts.size != 3) return null
        return try {
            val padded = parts[1].replace('-', '+').replace('_', '/')
            // Pads the base64url payload up to a multiple of 4. A 10-char segment gets "==" (since
            // (4 - 10 % 4) % 4 = 2), and a 12-char one gets nothing because of the outer % 4.
            val pad = "=".repeat((4 - padded.length % 4) % 4)
            val payload = String(Base64.decode(padded + pad, Base64.DEFAULT), Charsets.UTF_8)
            // A missing or zero exp yields null, so such a token counts as unparsable and is never
            // saved.
            JSONObject(payload).optLong("exp", 0L).takeIf { it > 0L }
        } catch (e: Exception) {
            null
        }
    }
}
