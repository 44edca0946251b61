/*
 * Holds one connection outcome; only success is required, and every other field defaults to null,
 * zero or false.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol

data class ConnectionResult(
    val success: Boolean,
    val config: VpnConfig? = null,
    val protocol: VpnProtocol? = null,
    val attempts: Int = 0,
    val tunnelVerified: Boolean = false,
    val localNetworkFailure: Boolean = false,
    val usedFallback: Boolean = false
)
