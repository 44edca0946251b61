package com.talrario.android.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.TalraRioApp
import com.talrario.android.data.HiltGraph
import com.talrario.android.service.VpnHotspotManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hotspot switch without a corporate licence: refused, and all-traffic goes back to what it was. */
@RunWith(RobolectricTestRunner::class)
class HotspotViewModelTest {
    @Test
    fun unlicensedHotspotIsRefusedAndAllTrafficRestored() {
        val app = ApplicationProvider.getApplicationContext<TalraRioApp>()
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("all_traffic", false).commit()
        val vm = HotspotViewModel(HiltGraph.get(app, VpnHotspotManager::class.java), app)

        vm.toggleHotspot()
        val end = System.currentTimeMillis() + 10_000
        while (vm.error.value == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals("Hotspot доступен только для корпоративных тарифов", vm.error.value)
        assertFalse(prefs.getBoolean("all_traffic", true))
        assertFalse(vm.isHotspotActive.value)
    }
}
