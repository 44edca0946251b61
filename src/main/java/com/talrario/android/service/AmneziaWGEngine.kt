/*
 * Runs one AmneziaWG tunnel through GoBackend and publishes its lifecycle as a VpnState flow.
 * start turns a VpnConfig into config text, parses it, creates a GoBackend, registers it with the
 * VpnService and brings one named tunnel up. stop and forceDisconnected bring that same tunnel
 * down and clear the stored backend, tunnel and config. The state flow changes only inside these
 * methods, never from tunnel callbacks.
 */
package com.talrario.android.service

import android.util.Log

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState

import java.io.BufferedReader
import java.io.StringReader

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.amnezia.awg.backend.AbstractBackend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelActionHandler
import org.amnezia.awg.config.Config

/**
 * Integrates amneziawg-android (GoBackend) as a VPN engine.
 *
 * GoBackend.setState(tunnel, UP, config) starts the tunnel.
 *
 * vpnService.setOwner(goBackend) is called BEFORE goBackend.setState() so that
 * GoBackend.protect() delegates to our VpnForegroundService.
 */
@Singleton
class AmneziaWGEngine @Inject constructor() {

    companion object {
        private const val TAG = "AmneziaWGEngine"
    }

    /**
     * Moves through Connecting to Connected or Error on start, and through Disconnecting to
     * Disconnected on stop; collectors read it through state.
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * Kept after start so stop and forceDisconnected can bring down the same tunnel with the same
     * backend and parsed config; all three are null while disconnected.
     */
    private var goBackend: GoBackend? = null
    private var activeTunnel: TalrarioTunnel? = null
    private var activeConfig: Config? = null

    /**
     * Runs on Dispatchers.IO because parsing and GoBackend.setState block; failures are not thrown
     * to the caller but return as Result.failure with state set to Error.
     */
    suspend fun start(
        config: VpnConfig,
        vpnService: AbstractBackend.VpnService
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Only a Connected state triggers a teardown first; after a Connecting or Error state
            // the stored fields are simply overwritten.
            if (_state.value is VpnState.Connected) stop()

            _state.value = VpnState.Connecting
            Log.i(TAG, "Starting AmneziaWG → ${config.serverHost}:${config.serverPort}")

            val confText = buildAwgConfig(config)
            Log.d(TAG, "AWG config built (${confText.length} chars)")

            val cfg = Config.parse(BufferedReader(StringReader(confText)))
            activeConfig = cfg

            val handler = NoOpActionHandler()
            val backend = GoBackend(vpnService.applicationContext, handler)
            goBackend = backend

            // Set backend as the current owner in AbstractBackend, so that
            // GoBackend.protect() delegates to our VpnForegroundService.
            vpnService.setOwner(backend)
            Log.i(TAG, "vpnService.setOwner(goBackend) called — protect() will use our VpnForegroundService")

            val tunnel = TalrarioTunnel("talrario-awg")
            activeTunnel = tunnel

            val resultState = backend.setState(tunnel, Tunnel.State.UP, cfg)
            // Any state other than UP counts as failure; the backend, tunnel and config stay
            // stored, so a later stop still tries to bring them DOWN.
            if (resultState == Tunnel.State.UP) {
                _state.value = VpnState.Connected(VpnProtocol.AMNEZIAWG, config.serverName)
                Log.i(TAG, "AmneziaWG connected to ${config.serverHost}:${config.serverPort}")
                Result.success(Unit)
            } else {
                val msg = "GoBackend.setState returned $resultState"
                _state.value = VpnState.Error(VpnFailReason.UNKNOWN, msg)
                Result.failure(Exception("AWG tunnel start failed: state=$resultState"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "AmneziaWG start failed: ${e.message}", e)
            _state.value = VpnState.Error(VpnFailReason.UNKNOWN, e.message ?: "Unknown error")
            Result.failure(e)
        }
    }

    /**
     * Ends in Disconnected even when bringing the tunnel down throws, so observers never stay in
     * Disconnecting; only the Result carries the error.
     */
    suspend fun stop(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            _state.value = VpnState.Disconnecting
            Log.i(TAG, "Stopping AmneziaWG tunnel")

            val tunnel = activeTunnel
            val cfg = activeConfig
            // Without a stored tunnel and config, as before any start, only the fields and state
            // are reset.
            if (tunnel != null && cfg != null) {
                goBackend?.setState(tunnel, Tunnel.State.DOWN, cfg)
            }

            activeTunnel = null
            activeConfig = null
            goBackend = null
            _state.value = VpnState.Disconnected
            Log.i(TAG, "AmneziaWG disconnected")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "AmneziaWG stop error: ${e.message}", e)
            _state.value = VpnState.Disconnected
            Result.failure(e)
        }
    }

    /**
     * Non-suspending variant for callers outside a coroutine: runs setState on the calling thread,
     * logs and swallows any exception, and always ends cleared and Disconnected with no
     * Disconnecting step.
     */
    fun forceDisconnected() {
        try {
            val tunnel = activeTunnel
            val cfg = activeConfig
            if (tunnel != null && cfg != null) {
                goBackend?.setState(tunnel, Tunnel.State.DOWN, cfg)
            }
        } catch (e: Exception) {
            Log.e(TAG, "forceDisconnected error: ${e.message}")
        }
        activeTunnel = null
        activeConfig = null
        goBackend = null
        _state.value = VpnState.Disconnected
    }

    /**
     * Builds WireGuard-style INI text for Config.parse; each key falls back through other
     * VpnConfig fields, so a null awgPrivateKey uses password and a null awgPublicKey uses uuid,
     * and a null awgClientAddress gets a default.
     */
    private fun buildAwgConfig(config: VpnConfig): String {
        val privateKey = config.awgPrivateKey ?: config.password ?: ""
        val publicKey = config.awgPublicKey ?: config.uuid ?: ""
        val psk = config.awgPresharedKey ?: config.sni ?: ""
        val clientAddr = config.awgClientAddress ?: "10.8.1.2/32"

        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = $clientAddr")
            appendLine("DNS = 1.1.1.1, 8.8.8.8")
            appendLine("Jc = ${config.awgJc}")
            appendLine("Jmin = ${config.awgJmin}")
            appendLine("Jmax = ${config.awgJmax}")
            appendLine("S1 = ${config.awgS1}")
            appendLine("S2 = ${config.awgS2}")
            appendLine("S3 = 0")
            appendLine("S4 = 0")
            appendLine("H1 = ${config.awgH1}")
            appendLine("H2 = ${config.awgH2}")
            appendLine("H3 = ${config.awgH3}")
            appendLine("H4 = ${config.awgH4}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = $publicKey")
            // Blank keys are skipped: with awgPresharedKey null and sni "  ", no PresharedKey line
            // is written.
            if (psk.isNotBlank()) appendLine("PresharedKey = $psk")
            appendLine("Endpoint = ${config.serverHost}:${config.serverPort}")
            appendLine("AllowedIPs = 0.0.0.0/0")
            appendLine("PersistentKeepalive = 15")
        }
    }

    /**
     * Fixed-name tunnel handed to GoBackend; its state callbacks are only logged, so _state is not
     * updated from here.
     */
    private class TalrarioTunnel(private val tunnelName: String) : Tunnel {
        override fun getName() = tunnelName
        override fun onStateChange(newState: Tunnel.State) {
            Log.d(TAG, "Tunnel state changed: $newState")
        }
        override fun isIpv4ResolutionPreferred(): Boolean = true
        override fun isMetered(): Boolean = false
    }

    /**
     * Ignores hook commands; the generated config contains no PreUp, PostUp, PreDown or PostDown
     * entries anyway.
     */
    private class NoOpActionHandler : TunnelActionHandler {
        override fun runPreUp(commands: Collection<String>) {}
        override fun runPostUp(commands: Collection<String>) {}
        override fun runPreDown(commands: Collection<String>) {}
        override fun runPostDown(commands: Collection<String>) {}
    }
}
