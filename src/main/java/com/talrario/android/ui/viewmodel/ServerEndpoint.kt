/*
 * Holds a host, port and protocol string as one comparable value.
 */
package com.talrario.android.ui.viewmodel

data class ServerEndpoint(
    val host: String,
    val port: Int,
    val protocol: String
)
