/*
 * Defines the closed set of VPN connection events, each one a nested subtype. Because the class is
 * sealed, a `when` expression over VpnEvent can be exhaustive without an else branch, so adding a
 * subtype forces every such `when` to handle it.
 */
package com.talrario.android.service

/**
 * События VPN-соединения.
 *
 * [ConnectSuccess] и [ReconnectSuccess] несут имя подключённого сервера и имя протокола.
 */
sealed class VpnEvent {
    data class ConnectSuccess(val serverName: String, val protocolName: String) : VpnEvent()
    /**
     * Events with no payload are singleton objects, so one instance is shared and matching is by
     * identity.
     */
    object ConnectFailed                                                        : VpnEvent()
    object CleanupDone                                                          : VpnEvent()
    object UserConnect                                                          : VpnEvent()
    object UserDisconnect                                                       : VpnEvent()
    object HealthCheckFailed                                                    : VpnEvent()
    /**
     * Like ConnectSuccess, this is a data class, so two instances with equal server and protocol
     * names compare equal.
     */
    data class ReconnectSuccess(val serverName: String, val protocolName: String) : VpnEvent()
    object ReconnectFailed                                                      : VpnEvent()
    object NetworkChanged                                                       : VpnEvent()
    object NetworkLost                                                          : VpnEvent()
    object NetworkFound                                                         : VpnEvent()
}
