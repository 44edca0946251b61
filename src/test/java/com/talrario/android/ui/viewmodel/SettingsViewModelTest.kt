package com.talrario.android.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.TalraRioApp
import com.talrario.android.data.HiltGraph
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.service.ServerHealthClient
import com.talrario.android.util.AppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings write app_settings and the state together; a new server (only a new one) asks for a reconnect. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @Test
    fun settingsPersistAndOnlyARealServerChangeAsksForReconnect() {
        val app = ApplicationProvider.getApplicationContext<TalraRioApp>()
        val vm = SettingsViewModel(
            app,
            HiltGraph.get(app, LicenseRepository::class.java),
            HiltGraph.get(app, DeviceSyncManager::class.java),
            HiltGraph.get(app, AppUpdateManager::class.java),
            HiltGraph.get(app, TalrarioApi::class.java),
            HiltGraph.get(app, ServerHealthClient::class.java),
        )
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

        vm.setKillSwitch(true)
        assertTrue(prefs.getBoolean("kill_switch", false))
        assertTrue(vm.settings.value.killSwitchEnabled)

        vm.setSelectedServer("de")
        assertEquals("de", prefs.getString("selected_server", null))
        assertTrue(prefs.getBoolean("server_changed_reconnect", false))
        prefs.edit().remove("server_changed_reconnect").commit()
        vm.setSelectedServer("de")
        assertFalse(prefs.getBoolean("server_changed_reconnect", false))
    }
}
