package com.talrario.android.ui.screen

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.data.local.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CabinetAuthBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val page = "https://cabinet.test/spa/"

    private fun jwt(expSec: Long): String {
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return b64("""{"alg":"HS256"}""") + "." + b64("""{"exp":$expSec}""") + ".sig"
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun cabinetCookieSignsInAndItsRemovalSignsOut() {
        val tokens = TokenStore(app)
        val token = jwt(System.currentTimeMillis() / 1000 + 3600)
        CookieManager.getInstance().setCookie(page, "talrario_jwt=$token")
        CabinetAuthBridge.syncFromCookies(app, page)
        waitFor { tokens.getAccessToken() == token }
        assertEquals(token, tokens.getAccessToken())

        CookieManager.getInstance().removeAllCookies(null)
        CabinetAuthBridge.syncFromCookies(app, page)
        waitFor { !tokens.hasTokens() }
        assertFalse(tokens.hasTokens())
    }

    @Test
    fun expiredCookieIsNotSaved() {
        val tokens = TokenStore(app)
        CookieManager.getInstance().setCookie(page, "talrario_jwt=${jwt(1000)}")
        CabinetAuthBridge.syncFromCookies(app, page)
        Thread.sleep(300)
        assertFalse(tokens.hasTokens())
    }
}
