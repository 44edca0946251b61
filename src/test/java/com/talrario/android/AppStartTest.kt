package com.talrario.android

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.talrario.android.data.api.EndpointRegistry
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsThroughTheHiltApplication() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertTrue(app is TalraRioApp)
        assertSame(EndpointRegistry.install(app), EndpointRegistry.get())
        // WorkManager initialises on demand from the app's Configuration.Provider.
        WorkManager.getInstance(app)
    }
}
