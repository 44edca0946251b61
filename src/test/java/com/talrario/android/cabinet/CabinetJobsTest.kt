package com.talrario.android.cabinet

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.TalraRioApp
import com.talrario.android.cabinet.auth.AuthViewModel
import com.talrario.android.cabinet.auth.AuthViewModel.AuthState
import com.talrario.android.cabinet.payments.PlansViewModel
import com.talrario.android.cabinet.payments.PlansViewModel.PaymentState
import com.talrario.android.cabinet.payments.PlansViewModel.PlansState
import com.talrario.android.cabinet.referral.ReferralViewModel
import com.talrario.android.cabinet.settings.SettingsViewModel
import com.talrario.android.cabinet.support.SupportViewModel
import com.talrario.android.data.HiltGraph
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.LoginRequest
import com.talrario.android.data.api.PlanDto
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.AuthManager
import com.talrario.stub.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native cabinet's view models on the app's Hilt singletons, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CabinetJobsTest {
    private val backend = BackendStandIn()
    private var previous: String? = null
    private lateinit var app: TalraRioApp
    private lateinit var api: TalrarioApi
    private lateinit var tokens: TokenStore

    @Before
    fun start() {
        previous = System.getProperty(BackendOverride.PROPERTY)
        System.setProperty(BackendOverride.PROPERTY, backend.start())
        app = ApplicationProvider.getApplicationContext()
        api = HiltGraph.get(app, TalrarioApi::class.java)
        tokens = HiltGraph.get(app, TokenStore::class.java)
    }

    @After
    fun stop() {
        backend.stop()
        previous?.let { System.setProperty(BackendOverride.PROPERTY, it) } ?: System.clearProperty(BackendOverride.PROPERTY)
    }

    /** Runs main-thread work until [done] holds (the calls themselves finish on OkHttp's threads). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    private fun signedUp(vm: AuthViewModel) {
        vm.register("anna@test.local", "secret-123", "secret-123")
        until { vm.authState.value is AuthState.Success }
    }

    @Test
    fun signUpSignOutAndSignIn() {
        val vm = AuthViewModel(api, tokens)
        signedUp(vm)
        assertTrue(tokens.hasTokens())
        vm.logout()
        assertFalse(tokens.hasTokens())

        vm.login("anna@test.local", "wrong-pass")
        until { vm.authState.value is AuthState.Error }
        assertFalse(tokens.hasTokens())
        vm.login("anna@test.local", "secret-123")
        until { vm.authState.value is AuthState.Success }
        assertTrue(tokens.hasTokens())
    }

    @Test
    fun supportTicketIsCreatedAnsweredAndClosed() {
        signedUp(AuthViewModel(api, tokens))
        val vm = SupportViewModel(api)
        until { !vm.state.value.isLoading }
        var created = false
        vm.createTicket("VPN", "Не подключается", onSuccess = { created = true })
        until { created && vm.state.value.tickets.size == 1 }

        vm.loadTicketDetails(vm.state.value.tickets.single().id)
        until { vm.state.value.selectedTicket != null }
        vm.replyToTicket("Уже работает")
        until { vm.state.value.selectedTicket?.messages?.size == 2 }
        var closed = false
        vm.closeTicket(onSuccess = { closed = true })
        until { closed }
        vm.loadTickets()
        until { vm.state.value.tickets.singleOrNull()?.status == "closed" }
    }

    @Test
    fun passwordChangeSendsTheConfirmationAndChecksItFirst() = runBlocking {
        signedUp(AuthViewModel(api, tokens))
        val vm = SettingsViewModel(api, tokens, app)
        vm.changePassword("secret-123", "new-secret-1", "new-secret-2")
        assertEquals("Пароли не совпадают", vm.state.value.error)

        vm.changePassword("secret-123", "new-secret-1", "new-secret-1")
        until { vm.state.value.successMessage == "Пароль изменён" }
        assertTrue(api.login(LoginRequest("anna@test.local", "new-secret-1")).success)
    }

    @Test
    fun offlineLoadsEndInTheirErrorWithoutACrashAndKeepTheSignIn() {
        signedUp(AuthViewModel(api, tokens))
        backend.stop()
        // A failure that escapes a view model's scope reaches the main thread's handler, which
        // ends the app.
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val settings = SettingsViewModel(api, tokens, app)
            val referral = ReferralViewModel(api)
            until { settings.state.value.error != null && referral.state.value.error != null }
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)

        // A refresh that cannot reach the server keeps the tokens for the next try.
        assertTrue(runBlocking { HiltGraph.get(app, AuthManager::class.java).refreshToken() }.isFailure)
        assertTrue(tokens.hasTokens())
    }

    @Test
    fun longerPeriodIsPricedByItsMultiplierAndPaymentStaysUnpaid() {
        val vm = PlansViewModel(api)
        until { vm.plansState.value is PlansState.Success }
        vm.selectPlan(PlanDto("pro", "Pro", 100, 30, 5, null, emptyList()))
        vm.selectDuration(12)
        val price = (vm.plansState.value as PlansState.Success).calculatedPrice!!
        assertEquals(900.0, price.totalPrice, 0.0)
        assertEquals(75.0, price.monthlyPrice, 0.0)

        vm.createPayment("yoomoney")
        until { vm.paymentState.value is PaymentState.Error }
    }
}
