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
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.talrario.android.data.HiltGraph
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.local.AppDatabase
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.domain.model.PlanType
import com.talrario.android.ui.viewmodel.MainViewModel
import com.talrario.android.util.AppUpdateManager
import com.talrario.stub.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.R
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.stubs.ShadowTunBuilder
import com.talrario.android.ui.eula.EulaPrefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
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

    /** Steps the clocks until [done] holds, at most [timeoutMs]. */
    private fun idleUntil(timeoutMs: Long = 40_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) idle(100)
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    // Each test's activity is closed after it, so its view model's loops end with it.
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    private val backend = BackendStandIn()
    private var backendStarted = false
    private val previousBackend = System.getProperty(BackendOverride.PROPERTY)

    /** Starts the backend stand-in and points the app at it, for this test. */
    private fun startBackend() {
        System.setProperty(BackendOverride.PROPERTY, backend.start())
        backendStarted = true
    }

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        ShadowVpnService.reset()
        if (backendStarted) backend.stop()
        previousBackend?.let { System.setProperty(BackendOverride.PROPERTY, it) } ?: System.clearProperty(BackendOverride.PROPERTY)
    }

    private fun tapConnect() {
        compose.onNodeWithContentDescription(s(R.string.connect_button)).performScrollTo().performClick()
    }

    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun firstLaunchShowsEulaAndAcceptOpensMain() {
        launch()
        compose.onNodeWithText(s(R.string.eula_title)).assertExists()
        compose.onNodeWithText(s(R.string.eula_accept)).performClick()
        idle()
        compose.onNodeWithText(s(R.string.status_disconnected)).assertExists()
        assertTrue(EulaPrefs.isAccepted(app))
    }

    @Test
    fun secondLaunchGoesStraightToMain() {
        EulaPrefs.accept(app)
        launch()
        compose.onNodeWithText(s(R.string.status_disconnected)).assertExists()
        compose.onAllNodesWithText(s(R.string.eula_title)).assertCountEquals(0)
        // A free plan gets neither Double VPN nor the protocol switch.
        compose.onAllNodesWithText(s(R.string.double_vpn_label)).assertCountEquals(0)
        compose.onAllNodesWithText("АВТО").assertCountEquals(0)
    }

    @Test
    fun gearOpensSettingsAndASwitchSavesItsSetting() {
        EulaPrefs.accept(app)
        launch()
        compose.onNodeWithText("⚙").performClick()
        idle()
        // The sheet is a dialog window, where Robolectric injects no touches: the first row's switch
        // (auto-connect) runs its click action.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText(s(R.string.settings_auto_connect))))[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        idle()
        assertTrue(app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("auto_connect", false))
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class])
    fun connectAsksConsentSendsConnectFollowsServiceAndDisconnects() {
        startBackend()
        app.applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
        EulaPrefs.accept(app)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val scenario = launch()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        val shadowActivity = shadowOf(activity)
        shadowActivity.nextStartedActivityForResult // the consent pre-request at start
        compose.mainClock.autoAdvance = false
        tapConnect()
        idle()
        val consent = shadowActivity.nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        ShadowVpnService.setPrepareResult(null)
        shadowActivity.receiveResult(consent.intent, Activity.RESULT_OK, null)
        val connect = startedServices().single { it.action == VpnForegroundService.ACTION_CONNECT }
        assertEquals("AUTO", connect.getStringExtra(VpnForegroundService.EXTRA_PROTOCOL))
        assertFalse(connect.getBooleanExtra(VpnForegroundService.EXTRA_ALL_TRAFFIC, true))

        // Robolectric starts no service by itself: it starts with the intent the activity sent.
        val service = Robolectric.buildService(VpnForegroundService::class.java, connect).create()
        service.startCommand(0, 1)
        idleUntil { VpnForegroundService.globalVpnState.value.let { it is VpnState.Connected || it is VpnState.Error } }
        val connected = VpnForegroundService.globalVpnState.value as VpnState.Connected
        compose.onNodeWithText(s(R.string.status_connected)).assertExists()
        // The server row: the connected server's name with its address beside it, on one line.
        fun serverRowShown(): Boolean {
            val names = compose.onAllNodesWithText(connected.serverName).fetchSemanticsNodes()
            val addresses = compose.onAllNodesWithText(connected.ipAddress!!).fetchSemanticsNodes()
            return names.any { n -> addresses.any { it.id != n.id && it.boundsInRoot.top == n.boundsInRoot.top } }
        }
        idleUntil(10_000) { serverRowShown() }
        assertTrue(serverRowShown())

        tapConnect()
        idle()
        val disconnect = startedServices().single { it.action == VpnForegroundService.ACTION_DISCONNECT }
        service.withIntent(disconnect).startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 5_000
        while (VpnForegroundService.globalVpnState.value !is VpnState.Disconnected && System.currentTimeMillis() < deadline) Thread.sleep(20)
        idle()
        compose.onNodeWithText(s(R.string.status_disconnected)).assertExists()
        service.destroy()
    }

    @Test
    fun consentGivenToTheRequestAtStartStartsOnlyTheBypass() {
        EulaPrefs.accept(app)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        lateinit var activity: MainActivity
        launch().onActivity { activity = it }
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()
        // No Connect was pressed, so no tunnel starts.
        assertEquals(listOf("com.talrario.android.ACTION_START_BYPASS"), startedServices().map { it.action })
    }

    @Test
    fun professionalPlanControlsDoWhatTheViewModelDoes() {
        EulaPrefs.accept(app)
        val db = Room.databaseBuilder(app, AppDatabase::class.java, AppDatabase.NAME).allowMainThreadQueries().build()
        runBlocking { db.licenseCacheDao().save(LicenseCacheEntity("ABCD-EFGH-IJKL-MNOP", "ПРОФИ", "PROFESSIONAL", 0, 5, 1)) }
        db.close()
        launch()
        idle()
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        compose.onNodeWithText(s(R.string.double_vpn_label)).assertExists()
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()   // Double VPN
        idle()
        assertTrue(prefs.getBoolean("doubleVpnEnabled", false))

        compose.onNodeWithText("АВТО").performScrollTo().performClick()        // protocol switch
        idle()
        compose.onNodeWithText("TrustTunnel").assertExists()

        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()   // all traffic: warning first
        idle()
        compose.onNodeWithText(s(R.string.all_traffic_warning_title)).assertExists()
        assertFalse(prefs.getBoolean("all_traffic", false))
        compose.onNodeWithText(s(R.string.enable)).performClick()
        idle()
        assertTrue(prefs.getBoolean("all_traffic", false))
    }

    @Test
    fun serverChangeRotatesProtocolAndReconnects() {
        EulaPrefs.accept(app)
        ShadowVpnService.setPrepareResult(null) // consent already granted
        launch()
        idle()
        startedServices()
        compose.mainClock.autoAdvance = false
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("server_changed_reconnect", true).commit()
        var connect: Intent? = null
        val deadline = System.currentTimeMillis() + 5_000
        while (connect == null && System.currentTimeMillis() < deadline) {
            idle(100)
            connect = startedServices().firstOrNull { it.action == VpnForegroundService.ACTION_CONNECT }
        }
        // Free plan: the server change rotates AUTO to the first protocol of the rotation.
        assertEquals("TRUST_TUNNEL", connect!!.getStringExtra(VpnForegroundService.EXTRA_PROTOCOL))
        assertTrue(connect.getBooleanExtra(VpnForegroundService.EXTRA_MANUAL_PROTOCOL_SWITCH, false))
    }

    @Test
    fun viewModelRules() {
        EulaPrefs.accept(app)
        val scenario = launch()
        lateinit var vm: MainViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        // Rotation on server change: plans up to OPTIMAL rotate, wrapping at the end.
        assertEquals(VpnProtocol.TRUST_TUNNEL, MainViewModel.nextRotationProtocol(VpnProtocol.TROJAN))
        assertTrue(MainViewModel.rotatesProtocolOnServerChange(PlanType.FREE))
        assertFalse(MainViewModel.rotatesProtocolOnServerChange(PlanType.PROFESSIONAL))
        // Plan gating: a free plan cannot turn Double VPN on.
        vm.setDoubleVpnEnabled(true)
        assertFalse(vm.doubleVpnEnabled.value)
        // Optimistic state: "connecting" is shown at once, before the service answers.
        vm.toggleVpn { }
        assertEquals(VpnState.Connecting, vm.optimisticState.value)
    }

    /** The stand-in offers version 99.0.0; the app starts and shows the update dialog. */
    private fun launchWithUpdateOffered(): ActivityScenario<MainActivity> {
        startBackend()
        backend.offeredVersion = "99.0.0"
        EulaPrefs.accept(app)
        val scenario = launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s(R.string.update_dialog_title)).fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    // The dialog is a window of its own, where Robolectric injects no touches: its buttons run their click action.
    private fun tapInDialog(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun updateDialogWhenBackendOffersNewerVersion() {
        launchWithUpdateOffered()
        compose.onNodeWithText(app.getString(R.string.update_dialog_version, "99.0.0")).assertExists()
        // The traffic bar shows the free plan's measured use and the network line the detected country.
        compose.onNodeWithText(app.getString(R.string.traffic_used, "0 МБ", "100 МБ")).assertExists()
        // The IP line shows the address the app measured through the lookup.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("127.0.0.1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun updateButtonDownloadsVerifiesAndHandsThePackageToTheInstaller() {
        launchWithUpdateOffered()
        tapInDialog(s(R.string.update_now))
        idleUntil { compose.onAllNodesWithText(s(R.string.update_install)).fetchSemanticsNodes().isNotEmpty() }
        tapInDialog(s(R.string.update_install))
        val install = generateSequence { shadowOf(app).nextStartedActivity }.single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.talrario.android.fileprovider/downloads/talrario-99.0.0.apk", install.data.toString())
        val apk = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "talrario-99.0.0.apk")
        assertTrue(apk.readBytes().contentEquals(backend.updatePackage))
    }

    @Test
    fun updateWhoseServedBytesDoNotMatchItsHashEndsInError() {
        launchWithUpdateOffered()
        // The app's own manager (a second MainViewModel would run a second update check).
        val updates = HiltGraph.get(app, AppUpdateManager::class.java)
        backend.updatePackage = "другие байты".toByteArray()   // no longer the bytes whose hash was answered
        tapInDialog(s(R.string.update_now))
        idleUntil { updates.state.value is AppUpdateManager.UpdateState.Error }
        assertEquals(AppUpdateManager.UpdateState.Error("Ошибка проверки целостности APK"), updates.state.value)
        compose.onAllNodesWithText(s(R.string.update_install)).assertCountEquals(0)
    }
}
