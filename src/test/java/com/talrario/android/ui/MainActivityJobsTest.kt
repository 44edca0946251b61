package com.talrario.android.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.R
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.ui.eula.EulaPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** The start jobs, each run from MainActivity as the app launches it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int) = app.getString(id)

    private fun idle(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun firstLaunchShowsEulaAndAcceptOpensMain() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(s(R.string.eula_title)).assertExists()
        compose.onNodeWithText(s(R.string.eula_accept)).performClick()
        idle()
        compose.onNodeWithText(s(R.string.status_disconnected)).assertExists()
        assertTrue(EulaPrefs.isAccepted(app))
    }

    @Test
    fun secondLaunchGoesStraightToMain() {
        EulaPrefs.accept(app)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(s(R.string.status_disconnected)).assertExists()
        compose.onAllNodesWithText(s(R.string.eula_title)).assertCountEquals(0)
    }
}
