package com.talrario.android.ui

import android.app.Application
import android.app.LocaleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.text.TextLayoutResult
import com.talrario.android.service.PickerEndpoints
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.shadows.ShadowVpnService
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.R
import com.talrario.android.data.HiltGraph
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.RegisterRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.AppDatabase
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.domain.model.PlanCache
import com.talrario.android.domain.model.PlanType
import com.talrario.android.service.TunManager
import com.talrario.android.service.VpnForegroundService
import com.talrario.android.stubs.ShadowTunBuilder
import com.talrario.android.ui.eula.EulaPrefs
import com.talrario.android.ui.theme.AppTheme
import com.talrario.stub.backend.BackendStandIn
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The settings jobs, each run from the main screen's gear as the app starts, against the backend stand-in.
 * Robolectric's default screen: with a size qualifier a text field in a dialog never settles (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class SettingsSheetJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private val backend = BackendStandIn()
    private var previous: String? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun s(id: Int) = app.getString(id)
    private val germany = Locale("", "DE").displayCountry
    private val netherlands = Locale("", "NL").displayCountry

    @Before
    fun startBackend() {
        previous = System.getProperty(BackendOverride.PROPERTY)
        System.setProperty(BackendOverride.PROPERTY, backend.start())
        EulaPrefs.accept(app)
    }

    @After
    fun stopBackend() {
        scenario?.close()
        backend.stop()
        previous?.let { System.setProperty(BackendOverride.PROPERTY, it) } ?: System.clearProperty(BackendOverride.PROPERTY)
    }

    private fun idle(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // A connecting screen animates without end: then the clock is stepped by hand.
        if (compose.mainClock.autoAdvance) compose.waitForIdle() else compose.mainClock.advanceTimeBy(ms)
    }

    private fun until(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) idle(100)
        assertTrue(check())
    }

    private fun openSettings() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
        compose.onNodeWithText("⚙").performClick()
        idle()
    }

    // The sheet is a dialog window, where Robolectric injects no touches: taps run the click action.
    private fun tap(text: String) {
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    private fun openServerList() {
        openSettings()
        tap(s(R.string.server_auto))
        until { compose.onAllNodesWithText(netherlands, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pickedServerIsStoredAndTheMainScreenReconnectsToIt() {
        ShadowVpnService.setPrepareResult(null) // consent already granted
        openServerList()
        compose.mainClock.autoAdvance = false
        tap("$netherlands, Amsterdam")
        val started = mutableListOf<Intent>()
        until {
            generateSequence { shadowOf(app).nextStartedService }.toCollection(started)
            started.any { it.action == VpnForegroundService.ACTION_CONNECT }
        }
        // The service reads the pick for that connect: the location and its endpoints (vless and cloak there).
        assertEquals("nl", prefs.getString("selected_server", null))
        assertEquals(listOf("vless", "cloak"), PickerEndpoints.readFor(prefs, "nl").map { it.protocol })
    }

    @Test
    fun serverRowColourFollowsTheHealthFeed() {
        // The feed's figures for the locations' servers: Germany's trusttunnel succeeds 90 %, the Netherlands' is blocked.
        val feed = """{"servers":[{"ip":"203.0.113.5","protocols":{"trusttunnel":{"crowdsource_success_rate":0.9}}},
            {"ip":"203.0.113.10","status":"full_blocked"}]}"""
        val front = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/files/server-health.json") MockResponse().setBody(feed) else backend.dispatch(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        System.setProperty(BackendOverride.PROPERTY, "http://127.0.0.1:${front.port}")
        openServerList()
        fun dot(country: String): Color {
            val layouts = mutableListOf<TextLayoutResult>()
            compose.onNode(hasText("●") and hasAnySibling(hasText(country, substring = true)), useUnmergedTree = true)
                .fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            return layouts[0].layoutInput.style.color
        }
        until { dot(germany) == AppTheme.palette.success }
        assertEquals(AppTheme.palette.danger, dot(netherlands))
        front.shutdown()
    }

    @Test
    fun checkedAppIsLeftOutOfTheServiceTunnel() {
        val bank = ComponentName("org.example.bank", "org.example.bank.Main")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = bank.packageName })
        pm.addActivityIfNotPresent(bank)
        pm.addIntentFilterForActivity(bank, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        openSettings()
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))
            .performSemanticsAction(SemanticsActions.OnClick)
        idle()
        val service = Robolectric.buildService(VpnForegroundService::class.java).create().get()
        TunManager(service).create("192.0.2.10", allTrafficEnabled = false)
        val config = VpnService.Builder::class.java.getDeclaredField("mConfig").apply { isAccessible = true }.get(ShadowTunBuilder.lastBuilder)
        val disallowed = config.javaClass.getField("disallowedApplications").get(config) as List<*>
        assertTrue(disallowed.toString(), bank.packageName in disallowed)
    }

    @Test
    fun lightThemeAppliesAtOnceAndReachesTheAccount() {
        val api = HiltGraph.get(app, TalrarioApi::class.java)
        val auth = runBlocking { api.register(RegisterRequest("olga@test.local", "secret-1", "secret-1")).data!! }
        HiltGraph.get(app, TokenStore::class.java).saveTokens(auth.accessToken, auth.refreshToken, auth.expiresIn)
        openSettings()
        tap(s(R.string.theme_light))
        assertFalse(AppTheme.isDark)
        compose.waitUntil(10_000) { runBlocking { api.getSettings() }.data?.settings?.preferredTheme == "light" }
    }

    @Test
    fun deactivatingTheLicenceLeavesTheFreePlan() {
        val db = Room.databaseBuilder(app, AppDatabase::class.java, AppDatabase.NAME).allowMainThreadQueries().build()
        runBlocking { db.licenseCacheDao().save(LicenseCacheEntity("ABCD-EFGH-IJKL-MNOP", "ПРОФИ", "PROFESSIONAL", 0, 5, 1)) }
        db.close()
        openSettings()
        tap(s(R.string.license_deactivate))
        // The main screen follows: the professional controls go with the plan.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s(R.string.double_vpn_label)).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText(s(R.string.license_deactivate)).assertCountEquals(0)
        assertEquals(PlanType.FREE, PlanCache.read(prefs))
    }

    @Test
    fun updateCheckShowsTheOfferedVersionAndItsDownload() {
        backend.offeredVersion = "99.0.0"
        openSettings()
        tap(s(R.string.update_check))
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s(R.string.update_download)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun russianBecomesTheAppsLocale() {
        openSettings()
        tap(s(R.string.language_ru))
        assertEquals("ru", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    }
}
