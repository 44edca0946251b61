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
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.R
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.ui.eula.EulaPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** The start jobs, each run from MainActivity as the app launches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int) = app.getString(id)

    private fun idle(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // While connected the screen animates without end, so its clock is stepped by hand then.
        if (compose.mainClock.autoAdvance) compose.waitForIdle() else compose.mainClock.advanceTimeBy(ms)
    }

    private fun tapConnect() {
        compose.onNodeWithContentDescription(s(R.string.connect_button)).performScrollTo().performClick()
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

    @Test
    fun connectAsksConsentSendsConnectFollowsServiceAndDisconnects() {
        EulaPrefs.accept(app)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        val shadowActivity = shadowOf(activity)
        shadowActivity.nextStartedActivityForResult // the consent pre-request at start
        tapConnect()
        idle()
        val consent = shadowActivity.nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        ShadowVpnService.setPrepareResult(null)
        shadowActivity.receiveResult(consent.intent, Activity.RESULT_OK, null)
        val connect = startedServices().single { it.action == VpnForegroundService.ACTION_CONNECT }
        assertEquals("AUTO", connect.getStringExtra(VpnForegroundService.EXTRA_PROTOCOL))
        assertFalse(connect.getBooleanExtra(VpnForegroundService.EXTRA_ALL_TRAFFIC, true))

        compose.mainClock.autoAdvance = false
        val service = Robolectric.buildService(VpnForegroundService::class.java).create()
        service.get()._state.value = VpnState.Connected(VpnProtocol.TRUST_TUNNEL, "Test server")
        idle()
        compose.onNodeWithText(s(R.string.status_connected)).assertExists()
        compose.onNodeWithText("Test server").assertExists()

        tapConnect()
        idle()
        val disconnect = startedServices().single { it.action == VpnForegroundService.ACTION_DISCONNECT }
        service.withIntent(disconnect).startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 5_000
        while (VpnForegroundService.globalVpnState.value !is VpnState.Disconnected && System.currentTimeMillis() < deadline) Thread.sleep(20)
        idle()
        compose.onNodeWithText(s(R.string.status_disconnected)).assertExists()
    }
}
