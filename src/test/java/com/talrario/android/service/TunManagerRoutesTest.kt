package com.talrario.android.service

import android.content.Context
import android.content.pm.PackageInfo
import android.net.RouteInfo
import android.net.VpnService
import com.talrario.android.stubs.ShadowTunBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Kill switch vs split tunnel: which apps and routes the TUN gets ([TunManager.create]). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class TunManagerRoutesTest {

    private lateinit var service: VpnForegroundService

    @Before
    fun userExcludesAnApp() {
        service = Robolectric.buildService(VpnForegroundService::class.java).create().get()
        shadowOf(service.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.bank" })
        service.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("split_tunneling", true)
            .putStringSet("excluded_apps", setOf("org.example.bank")).commit()
    }

    private fun builderField(name: String): Any? {
        val b = ShadowTunBuilder.lastBuilder!!
        return VpnService.Builder::class.java.getDeclaredField(name).apply { isAccessible = true }.get(b)
    }

    private fun disallowedApps(): List<String> {
        val config = builderField("mConfig")!!
        @Suppress("UNCHECKED_CAST")
        return config.javaClass.getField("disallowedApplications").get(config) as List<String>? ?: emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun routes(): List<RouteInfo> = builderField("mRoutes") as List<RouteInfo>

    @Test
    fun killSwitchKeepsEveryOtherAppInTheTunnel() {
        assertTrue(TunManager(service).create("192.0.2.10", allTrafficEnabled = true) is TunResult.Success)
        assertEquals(listOf(service.packageName), disallowedApps())
        assertTrue(routes().any { it.destination.toString() == "0.0.0.0/0" })
    }

    @Test
    fun splitTunnelLetsExcludedAppsAndTheServerGoDirect() {
        assertTrue(TunManager(service).create("192.0.2.10", allTrafficEnabled = false) is TunResult.Success)
        assertTrue(disallowedApps().containsAll(listOf(service.packageName, "org.example.bank")))
        // The server's own address and the local ranges stay outside the tunnel (throw routes).
        val direct = routes().filter { it.type == RouteInfo.RTN_THROW }.map { it.destination.toString() }
        assertTrue(direct.toString(), direct.containsAll(listOf("192.0.2.10/32", "10.0.0.0/8")))
    }
}
