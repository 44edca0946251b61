package com.talrario.android.service

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(app as android.app.Application).nextStartedService
    }

    @Test
    fun bootStartsTheVpnWhenAutoConnectIsOn() {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("auto_connect", true).putString("protocol", "TROJAN").commit()
        val started = boot()!!
        assertEquals(VpnForegroundService.ACTION_CONNECT, started.action)
        assertEquals("TROJAN", started.getStringExtra(VpnForegroundService.EXTRA_PROTOCOL))
    }

    @Test
    fun bootLeavesTheVpnOffOtherwise() {
        assertNull(boot())
    }
}
