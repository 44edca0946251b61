package com.talrario.android.data

import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.talrario.android.TalraRioApp
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.LoginRequest
import com.talrario.android.data.api.RefreshRequest
import com.talrario.android.data.api.RegisterRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.TrafficMonitor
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
        val tokens = HiltGraph.get(app, TokenStore::class.java)
        api.register(RegisterRequest("anna@test.local", "secret-1", "secret-1"))
        assertFalse(api.login(LoginRequest("anna@test.local", "wrong")).success)

        val auth = api.login(LoginRequest("anna@test.local", "secret-1")).data!!
        tokens.saveTokens(auth.accessToken, auth.refreshToken, auth.expiresIn)
        // AuthInterceptor sends the stored access token.
        assertEquals("anna@test.local", api.getSettings().data?.email)

        val renewed = api.refreshToken(RefreshRequest(tokens.getRefreshToken()!!)).data!!
        assertNotEquals(auth.accessToken, renewed.accessToken)
        assertFalse(api.refreshToken(RefreshRequest(auth.refreshToken)).success)
    }

    @Test
    fun licenceActivationIsRefusedAsKeyNotFound() = runBlocking {
        val repo = HiltGraph.get(app, LicenseRepository::class.java)
        val result = repo.activateLicense("TEST-0000")
        assertEquals(LicenseRepository.MSG_KEY_NOT_FOUND, result.exceptionOrNull()?.message)
        assertNull(repo.getCachedLicense())
    }

    @Test
    fun trafficReportWorkerSendsUnsyncedUsage() = runBlocking {
        HiltGraph.get(app, TrafficMonitor::class.java).recordUsage(1000, 200, VpnProtocol.TROJAN)
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.IO, WorkManagerTaskExecutor(executor), app.workerFactory,
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() }, ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() })
        // The app's HiltWorkerFactory builds the worker, as WorkManager does.
        val worker = app.workerFactory.createWorker(app, TrafficReportWorker::class.java.name, params) as TrafficReportWorker
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(1000L, backend.traffic.single()["bytes_down"])
    }
}
