/*
 * Computes VPN state changes as a pure function of the current state and an event, and converts
 * states to and from JSON. `transition` returns a new `VpnStateData` stamped with the current
 * wall-clock time, or null when the event has no effect in that state, so the caller holds the
 * current state and replaces it only on a non-null result. `serialize` and
 * `deserializeVpnStateData` round-trip the same field names, and `selectPreferredNetwork` picks
 * one network type from a set.
 */
package com.talrario.android.service

import org.json.JSONObject

/** Pure VPN state machine transition function. Returns new state or null if invalid. */
fun transition(current: VpnStateData, event: VpnEvent): VpnStateData? {
    // The clock is read once per call, so when both `timestamp` and `waitingSince` are set they
    // share the same value.
    val now = System.currentTimeMillis()

    // Every state branch ends in `else -> null`, so any event not listed for a state leaves it
    // unchanged.
    return when (current.state) {
        VpnStateType.DISCONNECTED -> when (event) {
            is VpnEvent.UserConnect -> VpnStateData(VpnStateType.CONNECTING, timestamp = now)
            is VpnEvent.UserDisconnect -> null  // Already disconnected
            else -> null
        }

        // On success the server and protocol names come from the event; failure and user cancel
        // both drop back to a bare DISCONNECTED state.
        VpnStateType.CONNECTING -> when (event) {
            is VpnEvent.ConnectSuccess -> VpnStateData(
                VpnStateType.CONNECTED, timestamp = now,
                serverName = event.serverName, protocolName = event.protocolName
            )
            is VpnEvent.ConnectFailed -> VpnStateData(VpnStateType.DISCONNECTED, timestamp = now)
            is VpnEvent.UserDisconnect -> VpnStateData(VpnStateType.DISCONNECTED, timestamp = now)
            else -> null
        }

        // A network change and a failed health check both restart reconnection with `retryCount` 0
        // and keep the current server and protocol. A user disconnect passes through
        // DISCONNECTING.
        VpnStateType.CONNECTED -> when (event) {
            is VpnEvent.NetworkChanged -> VpnStateData(
                VpnStateType.RECONNECTING, timestamp = now,
                serverName = current.serverName, protocolName = current.protocolName,
                retryCount = 0
            )
            is VpnEvent.NetworkLost -> VpnStateData(
                VpnStateType.WAITING_FOR_NETWORK, timestamp = now,
                serverName = current.serverName, protocolName = current.protocolName,
                waitingSince = now
            )
            is VpnEvent.HealthCheckFailed -> VpnStateData(
                VpnStateType.RECONNECTING, timestamp = now,
                serverName = current.serverName, protocolName = current.protocolName,
                retryCount = 0
            )
            is VpnEvent.UserDisconnect -> VpnStateData(VpnStateType.DISCONNECTING, timestamp = now)
            else -> null
        }

        // Each ReconnectFailed stays in RECONNECTING and adds one to `retryCount`, with null
        // counted as 0 (2 becomes 3). No retry limit is applied here.
        VpnStateType.RECONNECTING -> when (event) {
            is VpnEvent.ReconnectSuccess -> VpnStateData(
                VpnStateType.CONNECTED, timestamp = now,
                serverName = event.serverName, protocolName = event.protocolName
            )
            is VpnEvent.ReconnectFailed -> VpnStateData(
                VpnStateType.RECONNECTING, timestamp = now,
                serverName = current.serverName,
                retryCount = (current.retryCount ?: 0) + 1
            )
            is VpnEvent.NetworkLost -> VpnStateData(
                VpnStateType.WAITING_FOR_NETWORK, timestamp = now,
                serverName = current.serverName,
                waitingSince = now
            )
            is VpnEvent.UserDisconnect -> VpnStateData(VpnStateType.DISCONNECTED, timestamp = now)
            else -> null
        }

        // When a network is found, reconnection resumes with the remembered `serverName` and the
        // count reset to 0.
        VpnStateType.WAITING_FOR_NETWORK -> when (event) {
            is VpnEvent.NetworkFound -> VpnStateData(
                VpnStateType.RECONNECTING, timestamp = now,
                serverName = current.serverName, retryCount = 0
            )
            is VpnEvent.UserDisconnect -> VpnStateData(VpnStateType.DISCONNECTED, timestamp = now)
            else -> null
        }

        // Only CleanupDone leaves DISCONNECTING, so a repeated UserDisconnect returns null here.
        VpnStateType.DISCONNECTING -> when (event) {
            is VpnEvent.CleanupDone -> VpnStateData(VpnStateType.DISCONNECTED, timestamp = now)
            else -> null
        }
    }
}

/** Serialize VpnStateData to JSON string. */
fun VpnStateData.serialize(): String {
    val json = JSONObject()
    json.put("state", state.value)
    json.put("timestamp", timestamp)
    // Null optional fields are left out instead of being written as JSON null, so deserialization
    // treats them as absent keys.
    serverName?.let { json.put("serverName", it) }
    protocolName?.let { json.put("protocolName", it) }
    networkName?.let { json.put("networkName", it) }
    retryCount?.let { json.put("retryCount", it) }
    waitingSince?.let { json.put("waitingSince", it) }
    return json.toString()
}

/** Deserialize VpnStateData from JSON string. */
fun deserializeVpnStateData(json: String): VpnStateData {
    val obj = JSONObject(json)
    // A missing "state" key makes `getString` throw `JSONException`, and an unrecognised value
    // becomes `IllegalArgumentException`. A missing "timestamp" also throws.
    val state = VpnStateType.fromValue(obj.getString("state"))
        ?: throw IllegalArgumentException("Unknown state: ${obj.getString("state")}")
    return VpnStateData(
        state = state,
        timestamp = obj.getLong("timestamp"),
        serverName = obj.optString("serverName", null),
        protocolName = obj.optString("protocolName", null),
        networkName = obj.optString("networkName", null),
        retryCount = if (obj.has("retryCount")) obj.getInt("retryCount") else null,
        waitingSince = if (obj.has("waitingSince")) obj.getLong("waitingSince") else null,
    )
}

/** Select preferred network type. WiFi > Ethernet > Mobile > None. */
fun selectPreferredNetwork(networks: Set<NetworkType>): NetworkType = when {
    // The first match wins, so {MOBILE, WIFI} gives WIFI and an empty set gives NONE.
    NetworkType.WIFI in networks -> NetworkType.WIFI
    NetworkType.ETHERNET in networks -> NetworkType.ETHERNET
    NetworkType.MOBILE in networks -> NetworkType.MOBILE
    else -> NetworkType.NONE
}
