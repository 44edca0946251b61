package com.talrario.android.ui.theme

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemePrefsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun savedModeDrivesPaletteAndUnknownFallsBackToDark() {
        ThemePrefs.write(context, ThemeMode.LIGHT)
        AppTheme.syncFrom(context)
        assertFalse(AppTheme.isDark)
        assertEquals(0xFFD2D7E0.toInt(), ThemePrefs.windowBackgroundColor(context))

        ThemePrefs.prefs(context).edit().putString(ThemeMode.PREFS_KEY, "sepia").commit()
        AppTheme.syncFrom(context)
        assertTrue(AppTheme.isDark)
        assertEquals(ThemeMode.LIGHT, ThemeMode.fromPref(" light "))
    }
}
