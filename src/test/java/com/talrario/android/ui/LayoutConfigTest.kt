package com.talrario.android.ui

import android.content.res.Configuration
import com.talrario.android.util.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutConfigTest {
    private val land = Configuration.ORIENTATION_LANDSCAPE
    private val port = Configuration.ORIENTATION_PORTRAIT

    @Test
    fun shortLandscapeIsCompactAndWideLandscapeScalesUp() {
        val compact = computeLayoutConfig(800, 400, land, DeviceType.PHONE)
        assertTrue(compact.isCompact)
        assertEquals(0.8f, compact.fontScale)
        assertEquals(1.2f, computeLayoutConfig(900, 500, land, DeviceType.TV).fontScale)
        assertEquals(1.0f, computeLayoutConfig(900, 500, port, DeviceType.PHONE).fontScale)
    }

    @Test
    fun settingsModeByWidthThenOrientationThenHeight() {
        assertEquals(SettingsLayoutMode.SIDE_PANEL, computeSettingsLayoutMode(1000, 1400, port))
        assertEquals(SettingsLayoutMode.SINGLE_COLUMN, computeSettingsLayoutMode(400, 800, port))
        assertEquals(SettingsLayoutMode.COMPACT_SCROLL, computeSettingsLayoutMode(800, 400, land))
    }
}
