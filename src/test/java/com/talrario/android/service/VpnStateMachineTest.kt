package com.talrario.android.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnStateMachineTest {

    @Test
    fun networkLossWaitsThenReconnectsAndCountsFailures() {
        val connected = VpnStateData(VpnStateType.CONNECTED, serverName = "de", protocolName = "TROJAN")
        val waiting = transition(connected, VpnEvent.NetworkLost)!!
        assertEquals(VpnStateType.WAITING_FOR_NETWORK, waiting.state)
        val reconnecting = transition(waiting, VpnEvent.NetworkFound)!!
        assertEquals(VpnStateType.RECONNECTING, reconnecting.state)
        assertEquals(0, reconnecting.retryCount)
        assertEquals(2, transition(transition(reconnecting, VpnEvent.ReconnectFailed)!!, VpnEvent.ReconnectFailed)!!.retryCount)
    }

    @Test
    fun eventsThatDoNotApplyLeaveTheState() {
        assertNull(transition(VpnStateData(VpnStateType.DISCONNECTED), VpnEvent.UserDisconnect))
        assertNull(transition(VpnStateData(VpnStateType.CONNECTING), VpnEvent.NetworkLost))
    }

    @Test
    fun stateSurvivesSerialization() {
        val data = VpnStateData(VpnStateType.RECONNECTING, timestamp = 42L, serverName = "nl", retryCount = 3)
        assertEquals(data, deserializeVpnStateData(data.serialize()))
    }
}
