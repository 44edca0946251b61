package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartConnectionFallbackTest {

    private val tried = mutableListOf<String>()

    private fun engine(map: ProtocolAvailabilityMap, servers: Map<VpnProtocol, String>, working: String) =
        SmartConnectionEngine(
            availabilityMap = map,
            connectSingle = { c -> tried += "${c.protocol}@${c.serverHost}"; c.serverHost == working },
            verifyTunnel = { true },
            getServers = { p, _ -> listOfNotNull(servers[p]?.let { VpnConfig(serverHost = it, protocol = p) }) },
            getAllServerCodes = { emptyList() },
            tcpProbe = { _, _ -> true },
        )

    @Test
    fun manualProtocolMovesToTheNextServerAndMarksTheFailedOneDead() = runBlocking {
        val map = ProtocolAvailabilityMap("{}")
        val e = SmartConnectionEngine(
            availabilityMap = map,
            connectSingle = { c -> tried += c.serverHost; c.serverHost == "10.0.0.2" },
            verifyTunnel = { true },
            getServers = { p, _ -> listOf(VpnConfig(serverHost = "10.0.0.1", protocol = p), VpnConfig(serverHost = "10.0.0.2", protocol = p)) },
            getAllServerCodes = { emptyList() },
            tcpProbe = { _, _ -> true },
        )
        val r = e.connect("auto", VpnProtocol.TROJAN)
        assertTrue(r.success)
        assertEquals(listOf("10.0.0.1", "10.0.0.2"), tried)
        assertFalse(map.isAvailable("10.0.0.1", VpnProtocol.TROJAN))
    }

    @Test
    fun manualProtocolWithoutServersFallsBackToTheAvailabilityOrder() = runBlocking {
        val servers = mapOf(VpnProtocol.VLESS_REALITY to "10.0.0.3", VpnProtocol.TRUST_TUNNEL to "10.0.0.4")
        val r = engine(ProtocolAvailabilityMap("{}"), servers, working = "10.0.0.4").connect("auto", VpnProtocol.SSH_TUNNEL)
        assertTrue(r.success)
        assertEquals(VpnProtocol.TRUST_TUNNEL, r.protocol)
        assertEquals(listOf("VLESS_REALITY@10.0.0.3", "TRUST_TUNNEL@10.0.0.4"), tried)
    }
}
