/*
 * Groups endpoints under codes; city, count and endpoints default to null, zero and empty.
 */
package com.talrario.android.ui.viewmodel

data class ServerLocation(
    val code: String,
    val countryCode: String,
    val city: String? = null,
    val serverCount: Int = 0,
    val endpoints: List<ServerEndpoint> = emptyList()
)
