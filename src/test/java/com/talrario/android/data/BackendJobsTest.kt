package com.talrario.android.data

import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.talrario.android.TalraRioApp
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.RefreshRequest
import com.talrario.android.data.api.RegisterRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.api.TokenRefresher
import com.talrario.android.data.local.AppDatabase
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.data.repository.AuthManager
import com.talrario.android.data.repository.CredentialProvider
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.AuthState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.TrafficMonitor
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.worker.LicenseCheckWorker
import com.talrario.android.worker.TrafficReportWorker
import com.talrario.stub.backend.BackendStandIn
import com.google.common.util.concurrent.SettableFuture
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs through the app's Hilt graph, against the backend stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val backend = BackendStandIn()
    private var previous: String? = null
    private lateinit var app: TalraRioApp

    @Before
    fun startBackend() {
        previous = System.getProperty(BackendOverride.PROPERTY)
        System.setProperty(BackendOverride.PROPERTY, backend.start())
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun stopBackend() {
        backend.stop()
        previous?.let { System.setProperty(BackendOverride.PROPERTY, it) } ?: System.clearProperty(BackendOverride.PROPERTY)
    }

    @Test
    fun loginThenTokenRefresh() = runBlocking {
        val api = HiltGraph.get(app, TalrarioApi::class.java)
        val auth = HiltGraph.get(app, AuthManager::class.java)
        val tokens = HiltGraph.get(app, TokenStore::class.java)
        api.register(RegisterRequest("anna@test.local", "secret-1", "secret-1"))
        assertTrue(auth.login("anna@test.local", "wrong").isFailure)
        assertTrue(auth.authState.value is AuthState.Error)

        assertTrue(auth.login("anna@test.local", "secret-1").isSuccess)
        assertTrue(auth.authState.value is AuthState.Authenticated)
        // AuthInterceptor sends the stored access token.
        assertEquals("anna@test.local", api.getSettings().data?.email)

        val before = tokens.getAccessToken()
        val spent = tokens.getRefreshToken()!!
        val renewed = HiltGraph.get(app, TokenRefresher::class.java).refreshSync()
        assertNotEquals(before, renewed)
        assertEquals(renewed, tokens.getAccessToken())
        assertFalse(api.refreshToken(RefreshRequest(spent)).success)
    }

    @Test
    fun licenceActivationIsRefusedAsKeyNotFound() = runBlocking {
        val repo = HiltGraph.get(app, LicenseRepository::class.java)
        val result = repo.activateLicense("TEST-0000")
        assertEquals(LicenseRepository.MSG_KEY_NOT_FOUND, result.exceptionOrNull()?.message)
        assertNull(repo.getCachedLicense())
    }

    @Test
    fun serverListIsFetchedWithTheAccountToken() = runBlocking {
        val auth = HiltGraph.get(app, TalrarioApi::class.java).register(RegisterRequest("ivan@test.local", "pw-2", "pw-2")).data!!
        HiltGraph.get(app, TokenStore::class.java).saveTokens(auth.accessToken, auth.refreshToken, auth.expiresIn)
        val credentials = HiltGraph.get(app, CredentialProvider::class.java)
        // The stand-in's servers, one per protocol; the list came from the signed-in path.
        assertEquals(listOf("trojan", "vless", "trusttunnel", "cloak", "ssh_tunnel"), credentials.getServers()!!.map { it.protocol })
        assertEquals(CredentialProvider.SOURCE_JWT, credentials.cacheInfo().source)
    }

    @Test
    fun trafficReportWorkerSendsUnsyncedUsage() = runBlocking {
        HiltGraph.get(app, TrafficMonitor::class.java).recordUsage(1000, 200, VpnProtocol.TROJAN)
        assertEquals(ListenableWorker.Result.success(), worker<TrafficReportWorker>().doWork())
        assertEquals(1000L, backend.traffic.single()["bytes_down"])
    }

    @Test
    fun licenceCheckWorkerRetriesWhenTheCachedLicenceIsRefused() = runBlocking {
        val dao = HiltGraph.get(app, AppDatabase::class.java).licenseCacheDao()
        dao.save(LicenseCacheEntity("TEST-0001", "Pro", "PROFESSIONAL", Long.MAX_VALUE, 5, 1))
        assertEquals(ListenableWorker.Result.retry(), worker<LicenseCheckWorker>().doWork())
    }

    @Test
    fun updateCheckFindsTheAppUpToDate() = runBlocking {
        val updates = HiltGraph.get(app, AppUpdateManager::class.java)
        updates.checkForUpdate()
        assertEquals(AppUpdateManager.UpdateState.UpToDate, updates.state.value)
    }

    /** A worker as WorkManager gets it: from the app's HiltWorkerFactory. */
    private inline fun <reified W : CoroutineWorker> worker(): W {
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.IO, WorkManagerTaskExecutor(executor), app.workerFactory,
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() }, ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() })
        return app.workerFactory.createWorker(app, W::class.java.name, params) as W
    }
}
