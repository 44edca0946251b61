package com.talrario.android.ui.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.TalraRioApp
import com.talrario.android.data.HiltGraph
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.RegisterRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.AuthManager
import com.talrario.android.domain.model.AuthState
import com.talrario.stub.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login route's sign-in (AuthScreen's view model, AuthManager) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val backend = BackendStandIn()
    private var previous: String? = null

    @Before fun start() {
        previous = System.getProperty(BackendOverride.PROPERTY)
        System.setProperty(BackendOverride.PROPERTY, backend.start())
    }

    @After fun stop() {
        backend.stop()
        previous?.let { System.setProperty(BackendOverride.PROPERTY, it) } ?: System.clearProperty(BackendOverride.PROPERTY)
    }

    @Test
    fun signInFromTheLoginRoute() {
        val app = ApplicationProvider.getApplicationContext<TalraRioApp>()
        runBlocking { HiltGraph.get(app, TalrarioApi::class.java).register(RegisterRequest("ivan@test.local", "secret-123", "secret-123")) }
        HiltGraph.get(app, TokenStore::class.java).clear()
        val vm = AuthViewModel(HiltGraph.get(app, AuthManager::class.java), app)
        vm.login("ivan@test.local", "wrong-pass")
        awaitMain { vm.authState.value is AuthState.Error }
        vm.login("ivan@test.local", "secret-123")
        awaitMain { vm.authState.value is AuthState.Authenticated }
        assertTrue(HiltGraph.get(app, TokenStore::class.java).hasTokens())
    }

    /** The view model resumes on the main looper once the stand-in has answered */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(done())
    }
}
