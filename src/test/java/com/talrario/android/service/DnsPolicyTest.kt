package com.talrario.android.service

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsPolicyTest {

    private fun query(name: String, qtype: Int): ByteArray {
        val q = java.io.ByteArrayOutputStream()
        q.write(byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { q.write(it.length); q.write(it.toByteArray()) }
        q.write(byteArrayOf(0, 0, qtype.toByte(), 0, 1))
        return q.toByteArray()
    }

    @Test
    fun cidrsMatchOnlyTheirAddresses() {
        val set = DnsPolicy.compileCidrs(listOf("10.0.0.0/8", "192.168.1.0/24"))
        assertTrue(set.contains("10.200.3.4"))
        assertTrue(set.contains("192.168.1.77"))
        assertFalse(set.contains("192.168.2.1"))
        assertEquals(null, DnsPolicy.ipv4ToLong("1.2.3"))
    }

    @Test
    fun aaaaQueriesAreAnsweredLocallyWithoutUpstream() {
        // No upstream listens on port 1: an AAAA query must still be answered (NOERROR, no answers).
        val relay = DnsOverTcpRelay(upstreamHost = "127.0.0.1", upstreamPort = 1)
        val q = query("example.org", DnsPolicy.QTYPE_AAAA)
        val resp = relay.resolve(q, "127.0.0.1", 53)
        assertArrayEquals(q.copyOfRange(0, 2), resp.copyOfRange(0, 2))
        assertEquals(0, resp[3].toInt() and 0x0F)
        assertEquals(0, ((resp[6].toInt() and 0xFF) shl 8) or (resp[7].toInt() and 0xFF))
    }
}
