/*
 * Runs a TrustTunnel VPN session over the Android TUN descriptor and publishes its progress as a
 * VpnState flow. connect renders the VpnConfig into a TOML document, hands it with a listener to
 * VpnClient, and starts the client on the TUN descriptor. The listener then maps the library's
 * integer states onto VpnState, asks the engine to check gateway certificates, and routes socket
 * protection through VpnService. connect, disconnect, forceDisconnected and isConnected all share
 * the client field and the state flow, so connect first tears down any existing client.
 */
package com.talrario.android.service

import android.content.Context
import android.net.VpnService
import android.net.http.X509TrustManagerExtensions
import android.os.ParcelFileDescriptor
import android.util.Log
import com.torlanex.trusttunnel.VpnClient
import com.torlanex.trusttunnel.VpnClientListener
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.util.FileLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.inject.Inject
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * VPN engine for TrustTunnel protocol.
 * Drives com.torlanex.trusttunnel.VpnClient with a generated TOML config
 * and the TUN file descriptor from VpnService.
 */
@Singleton
class TrustTunnelEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "TrustTunnelEngine"
        const val SOCKS5_PORT = 10807

        /**
         * Translates VpnClient's numeric state codes into names for log lines only; codes outside
         * 0–5 show the raw number, so 7 gives "UNKNOWN(7)".
         */
        private fun stateName(state: Int): String = when (state) {
            0 -> "DISCONNECTED"
            1 -> "CONNECTING"
            2 -> "CONNECTED"
            3 -> "WAITING_RECOVERY"
            4 -> "RECOVERING"
            5 -> "WAITING_FOR_NETWORK"
            else -> "UNKNOWN($state)"
        }
    }

    /**
     * Written by connect, disconnect and forceDisconnected, and also by listener callbacks that
     * the library invokes; collectors only see the read-only view below.
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    @Volatile private var client: VpnClient? = null
    @Volatile private var currentConfig: VpnConfig? = null

    suspend fun connect(config: VpnConfig, tunPfd: ParcelFileDescriptor, vpnService: VpnService): Result<Unit> {
        // Either sign of an existing session triggers a full disconnect first, so the engine never
        // holds two clients at once.
        if (_state.value is VpnState.Connected || client != null) {
            disconnect()
        }

        _state.value = VpnState.Connecting
        currentConfig = config

        return try {
            val tomlContent = buildConfig(config)
            FileLogger.i(TAG, "TrustTunnel connecting to ${config.serverHost}:${config.serverPort} via VpnClient")
            Log.i(TAG, "TrustTunnel connecting to ${config.serverHost}:${config.serverPort} via VpnClient")

            // Log TOML (mask password)
            val masked = tomlContent.replace("(?<=password = \")[^\"]*".toRegex(), "***")
            // The lookbehind keeps the `password = "` prefix and replaces only the quoted value,
            // so a line password = "abc" is logged as password = "***".
            FileLogger.i(TAG, "TrustTunnel TOML config:\n$masked")

            // The listener captures config and vpnService from this call, so its callbacks report
            // this config's server name and protect sockets through this service.
            val listener = object : VpnClientListener {
                override fun onStateChanged(newState: Int) {
                    val prev = _state.value
                    FileLogger.i(TAG, "VpnClient state changed: $newState (${stateName(newState)}), prev=$prev")
                    Log.i(TAG, "VpnClient state changed: $newState (prev=$prev)")
                    // Only codes 0 and 2 settle the state; code 1 (CONNECTING) and any unknown
                    // code fall to else and report Connecting.
                    when (newState) {
                        0 -> { // DISCONNECTED
                            // The warning fires only when the drop follows a confirmed connection;
                            // a 0 that arrives while still connecting is logged as an ordinary
                            // state change.
                            if (prev is VpnState.Connected) {
                                FileLogger.w(TAG, "VpnClient disconnected unexpectedly (was CONNECTED)")
                                Log.w(TAG, "VpnClient disconnected unexpectedly")
                            }
                            _state.value = VpnState.Disconnected
                        }
                        2 -> { // CONNECTED
                            FileLogger.i(TAG, "VpnClient confirmed CONNECTED")
                            _state.value = VpnState.Connected(VpnProtocol.TRUST_TUNNEL, config.serverName)
                        }
                        3, // WAITING_RECOVERY
                        4, // RECOVERING
                        5 -> { // WAITING_FOR_NETWORK
                            // Reported as connecting while the library recovers
                            FileLogger.i(TAG, "VpnClient recovery/waiting state: ${stateName(newState)}")
                            _state.value = VpnState.Connecting
                        }
                        else -> {
                            _state.value = VpnState.Connecting
                        }
                    }
                }

                override fun onConnectionInfo(info: String) {
                    FileLogger.i(TAG, "VpnClient connection info: $info")
                    Log.i(TAG, "VpnClient connection info: $info")
                }

                override fun verifyCertificate(certificate: ByteArray?, certChain: List<ByteArray>?): Boolean {
                    // Called by VpnClient during the TLS handshake with the gateway.
                    // The certificate is accepted when the config allows skipping verification
                    // or the system trust store accepts the chain.
                    val chainSize = certChain?.size
                    FileLogger.i(TAG, "verifyCertificate called (chain=${chainSize} certs, skipVerify=${config.ttSkipVerify})")
                    // When ttHostname is null, the same default that buildConfig writes into the
                    // TOML endpoint is used, so the hostname being verified matches the configured
                    // one.
                    return config.ttSkipVerify ||
                        isTrustedBySystem(certificate, certChain, config.ttHostname ?: "gateway.example")
                }

                // Returns VpnService.protect's answer, which tells the library whether the socket
                // will be kept out of the VPN's own routing; an exception from protect is reported
                // as false instead of propagating into the library.
                override fun protectSocket(socket: Int): Boolean {
                    val result = try {
                        vpnService.protect(socket)
                    } catch (e: Exception) {
                        FileLogger.w(TAG, "protectSocket($socket) threw: ${e.javaClass.simpleName}: ${e.message}")
                        false
                    }
                    FileLogger.i(TAG, "protectSocket(fd=$socket) → $result")
                    return result
                }

            }

            // start reports failure only as a Boolean, hence the explicit check that follows.
            val newClient = VpnClient(tomlContent, listener)
            FileLogger.i(TAG, "VpnClient created, calling start(tunFd=${tunPfd.fd})...")
            val result = newClient.start(tunPfd)
            FileLogger.i(TAG, "VpnClient.start() returned $result")

            // On a false start the new client was never stored in the field, so it is closed here
            // because no other path can reach it.
            if (!result) {
                _state.value = VpnState.Error(VpnFailReason.UNKNOWN, "VpnClient.start() returned false")
                newClient.close()
                return Result.failure(Exception("VpnClient.start() failed"))
            }

            client = newClient
            // Connected is set as soon as start returns true, without waiting for the listener's
            // code 2; a later callback can still move the state to Connecting or Disconnected.
            _state.value = VpnState.Connected(VpnProtocol.TRUST_TUNNEL, config.serverName)
            FileLogger.i(TAG, "TrustTunnel connected to ${config.serverHost}:${config.serverPort}")
            Log.i(TAG, "TrustTunnel connected OK")
            Result.success(Unit)
        } catch (e: Exception) {
            // Any exception from building the config or from creating or starting the client ends
            // in the Error state and a failed Result, and the field is cleared so that isConnected
            // reports false.
            FileLogger.e(TAG, "TrustTunnel connect failed: ${e.javaClass.simpleName}: ${e.message}")
            Log.e(TAG, "TrustTunnel connect failed", e)
            _state.value = VpnState.Error(VpnFailReason.UNKNOWN, e.message ?: "Unknown error")
            try { client?.close() } catch (_: Exception) {}
            client = null
            Result.failure(e)
        }
    }

    suspend fun disconnect(): Result<Unit> {
        // Disconnecting is published before the stop and close calls so observers see the
        // teardown. Errors from either call are only logged, and the method still returns success
        // with the client cleared and the state Disconnected.
        _state.value = VpnState.Disconnecting
        try {
            client?.let {
                it.stop()
                it.close()
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "disconnect error: ${e.message}")
        }
        client = null
        _state.value = VpnState.Disconnected
        FileLogger.i(TAG, "TrustTunnel disconnected")
        return Result.success(Unit)
    }

    /**
     * Same teardown as disconnect, but without the intermediate Disconnecting state or logging,
     * and callable outside a coroutine; all errors are swallowed.
     */
    fun forceDisconnected() {
        try { client?.let { it.stop(); it.close() } } catch (_: Exception) {}
        client = null
        _state.value = VpnState.Disconnected
    }

    /**
     * Requires both a Connected state and a held client, so a Connected value set by a callback
     * while no client is stored does not count.
     */
    fun isConnected(): Boolean = _state.value is VpnState.Connected && client != null

    /**
     * Validates the gateway chain against the platform's default trust store, with a hostname
     * check through X509TrustManagerExtensions; any parse or trust failure is logged and yields
     * false.
     */
    private fun isTrustedBySystem(certificate: ByteArray?, certChain: List<ByteArray>?, host: String): Boolean {
        if (certificate == null) return false
        return try {
            // The leaf is prepended only when the chain does not already start with it. With leaf
            // L, the chain [L, I] stays [L, I], the chain [I] becomes [L, I], and a null chain
            // gives [L].
            val ders = if (certChain?.firstOrNull()?.contentEquals(certificate) == true) certChain
                else listOf(certificate) + certChain.orEmpty()
            val factory = CertificateFactory.getInstance("X.509")
            val chain = ders.map {
                factory.generateCertificate(ByteArrayInputStream(it)) as X509Certificate
            }.toTypedArray()
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Initialising with a null KeyStore selects the system's default set of CA
            // certificates.
            tmf.init(null as KeyStore?)
            val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            // The auth type passed is the leaf key's algorithm, for example "RSA" or "EC";
            // checkServerTrusted throws on rejection, and the catch turns that into false.
            X509TrustManagerExtensions(tm).checkServerTrusted(chain, chain[0].publicKey.algorithm, host)
            true
        } catch (e: Exception) {
            FileLogger.w(TAG, "Certificate rejected: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * Build TOML config for VpnClient (TUN mode, no SOCKS5 listener).
     */
    private fun buildConfig(config: VpnConfig): String {
        // Null fields fall back to defaults, and every value is spliced into the TOML text exactly
        // as it is.
        val username = config.ttUsername ?: "tt-user"
        val password = config.ttPassword ?: ""
        val hostname = config.ttHostname ?: "gateway.example"

        // trimIndent drops the leading and trailing blank lines; because the body already starts
        // at column zero, the content itself passes through unchanged. The booleans ttSkipVerify
        // and ttAntiDpi render as bare true or false.
        return """
loglevel = "info"
vpn_mode = "general"
killswitch_enabled = false
post_quantum_group_enabled = false
exclusions_tcp_early_ack_enabled = false
exclusions = []

[endpoint]
hostname = "$hostname"
addresses = ["${config.serverHost}:${config.serverPort}"]
has_ipv6 = false
username = "$username"
password = "$password"
skip_verification = ${config.ttSkipVerify}
upstream_protocol = "${config.ttUpstreamProtocol}"
anti_dpi = ${config.ttAntiDpi}
dns_upstreams = ["tls://1.1.1.1", "https://dns.google/dns-query"]

# TUN listener — VpnClient.start(tunFd) uses UseTunnelFd mode, which requires
# the [listener.tun] section (NOT [listener.socks]). With UseTunnelFd the native
# client reads m_config.listener as TunListener — if the config has [listener.socks]
# instead, std::get<TunListener> throws bad_variant_access and start() returns false
# in ~45ms with no error detail (the exact failure we saw: CONNECTING→DISCONNECTED,
# protectSocket never called). Leaving the section empty uses the library defaults
# (mtu 1350, default routes) — the fd we pass in is what actually gets used.
[listener.tun]
""".trimIndent()
    }
}
