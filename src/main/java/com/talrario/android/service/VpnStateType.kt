/*
 * Lists the VPN states, each with the string stored in the serialized "state" field.
 */
package com.talrario.android.service

enum class VpnStateType(val value: String) {
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    RECONNECTING("reconnecting"),
    WAITING_FOR_NETWORK("waitingForNetwork"),
    DISCONNECTING("disconnecting");

    companion object {
        /**
         * Matches exactly and returns null for unknown strings.
         */
        fun fromValue(v: String): VpnStateType? = entries.find { it.value == v }
    }
}
