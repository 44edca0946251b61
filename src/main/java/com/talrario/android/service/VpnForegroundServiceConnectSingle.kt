package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import kotlinx.coroutines.delay

/**
 * Body of [VpnForegroundService.connectSingle]: starts the protocol engine, creates the
 * TUN interface and starts hev-socks5-tunnel (or hands the TUN to the protocol's own client).
 */
internal suspend fun VpnForegroundService.connectSingleBody(
    allowDoubleVpn: Boolean,
    originalConfig: VpnConfig
): Boolean {
    // Every failure path returns false instead of throwing; the catch below also turns any
    // unexpected exception into false after closing a TUN that is still set in tunPfd.
    return try {
        // Step 0: Double VPN support (only when allowed for this protocol and enabled by the user)
        val config = if (allowDoubleVpn && getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("doubleVpnEnabled", false) && originalConfig.protocol in setOf(
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.TROJAN
            ) && isDoubleVpnAllowed()) {
            // Only the local copy is marked chainProxy; originalConfig keeps its value, so the
            // engine branches below still read the caller's protocol, host and port.
            originalConfig.copy(chainProxy = true)
        } else {
            originalConfig
        }

        logF("=== connectSingle START: ${config.protocol} → ${config.serverHost}:${config.serverPort}, allTraffic=$allTrafficEnabled, doubleVpn=${config.chainProxy} ===")

        // Apps are routed RU-locally unless all-traffic mode, an Iran region or a Russian exit server applies.
        val ruLocalApp =
            !allTrafficEnabled && (detectConnectRegion() != UserRegion.IRAN) && originalConfig.serverHost !in ServerConfig.RUSSIAN_EXIT_IPS

        // Poison guard: while the native tunnel engine is wedged only an app restart recovers it.
        if (HevSocks5Tunnel.isPoisoned() && originalConfig.protocol != VpnProtocol.TRUST_TUNNEL) {
            // TRUST_TUNNEL is exempt because its VpnClient takes the TUN fd directly and never
            // starts hev-socks5-tunnel.
            logW("connectSingle: REFUSED ${originalConfig.protocol} — native tunnel engine wedged (app restart required)")
            notifyHevWedgeOnce()
            // Returns before killPort, so a refused attempt leaves any running engines and relays
            // untouched.
            return false
        }

        if (config.chainProxy && config.protocol in setOf(
                VpnProtocol.VLESS_REALITY,
                VpnProtocol.TROJAN
            )
        ) {
            val chainOk = startDoubleVpnChain()
            if (!chainOk) {
                // Double VPN failed: fall back to a single VPN instead of dropping the connection.
                logF("=== Double VPN chain failed — falling back to single VPN ===")
                // Errors are swallowed so that cleanup of a half-started chain cannot block the
                // fallback attempt.
                try { doubleVpnManager.forceDisconnected() } catch (_: Exception) {}
                // Recursion stops after one level: the retry passes allowDoubleVpn=false and
                // chainProxy=false, so Step 0 and this block are both skipped.
                return connectSingle(
                    config.copy(chainProxy = false),
                    false
                )
            } else {
                // One DNS relay per Double VPN session, forwarding to SOCKS5:10818.
                dnsRelayServer?.stop()
                // Cleared before the new relay starts, so a failed start leaves dnsRelayServer
                // null rather than pointing at the stopped relay.
                dnsRelayServer = null
                try {
                    val relay = DnsOverTcpRelay(
                        upstreamHost = "127.0.0.1",
                        upstreamPort = 10818,
                        localRuResolve = ruLocalApp
                    )
                    val server = relay.Server()
                    server.start()
                    dnsRelayServer = server
                    // The relay binds 5354 and forwards to the chain's SOCKS5 on 10818, not the
                    // engine port 10808.
                    logF("Double VPN: DNS relay started on 127.0.0.1:5354 → SOCKS5:10818 (ruLocal=$ruLocalApp)")
                } catch (e: Exception) {
                    // The failure is only logged; the chain stays up, and the later relay block is
                    // skipped because chainProxy is still true.
                    Log.w("VpnForegroundService", "Double VPN: DNS relay start failed — DNS will likely time out: ${e.message}")
                }
            }
        }

        // Free port 10808 before starting a protocol engine
        killPort(10808)
        // Waits at most 2000 ms; the result is ignored, so an engine may still fail to bind if the
        // port stays busy.
        waitForPortFree(10808, 2000)

        // CLOAK_OPENVPN path
        // Flow: ck-client:1984 (SOCKS5) → InProcessSocksProxy:10809 → TUN
        if (originalConfig.protocol == VpnProtocol.CLOAK_OPENVPN) {
            Log.i("VpnForegroundService", "CLOAK_OPENVPN (ОЛЬГА): connecting via ck-client to ${originalConfig.serverHost}:${originalConfig.serverPort}...")

            // Step 2: Start ck-client (SOCKS5:1984)
            Log.i("VpnForegroundService", "Step 2: Starting CloakEngine...")
            val cloakResult = cloakEngine.connect(originalConfig)
            if (cloakResult.isFailure) {
                Log.e("VpnForegroundService", "Step 2 FAILED: CloakEngine start failed: ${cloakResult.exceptionOrNull()?.message}")
                return false
            }
            Log.i("VpnForegroundService", "Step 2 DONE: CloakEngine started, SOCKS5:1984 listening")

            // Step 2b: Start InProcessSocksProxy:10809 → SOCKS5:1984
            inProcessSocksProxy?.stop()
            val ck10809Proxy = InProcessSocksProxy(
                listenPort = 10809,
                upstreamHost = "127.0.0.1",
                upstreamPort = 1984,
                vpnService = this,
                ruDirectBypass = ruLocalApp
            )
            val ck10809Started = ck10809Proxy.start()
            if (ck10809Started) inProcessSocksProxy = ck10809Proxy
            // Falls back to ck-client's own SOCKS5 port 1984 when the in-process proxy cannot bind
            // 10809.
            val ckSocksPort = if (ck10809Started) 10809 else 1984
            Log.i("VpnForegroundService", "Step 2b: InProcessSocksProxy ${if (ck10809Started) "OK → port $ckSocksPort" else "FAILED → direct ck-client:1984"}")

            // Step 3: Create TUN interface
            Log.i("VpnForegroundService", "Step 3: Creating TUN interface...")
            // serverIp is passed empty and the third argument is true here, while the xray path
            // uses forceAllTraffic = isRussianExit.
            val cckTunResult = tunManager.create(originalConfig.serverHost, "", true, allTrafficEnabled, currentProtocol)
            if (cckTunResult is TunResult.FatalFailure) {
                Log.e("VpnForegroundService", "Step 3 FAILED (fatal): ${cckTunResult.reason}")
                // A fatal TUN failure records its reason; any other non-Success result only sets
                // the transient flag, so callers can tell the two apart.
                lastFatalTunFailureReason.set(cckTunResult.reason)
                cloakEngine.forceDisconnected()
                return false
            } else if (cckTunResult !is TunResult.Success) {
                Log.e("VpnForegroundService", "Step 3 FAILED: Failed to create TUN interface")
                lastTransientTunFailure.set(true)
                cloakEngine.forceDisconnected()
                return false
            }
            val cckPfd = cckTunResult.pfd
            tunPfd = cckPfd
            Log.i("VpnForegroundService", "Step 3 DONE: TUN created, fd=${cckPfd.fd}")

            // Step 4: tun2socks → socks5 at ckSocksPort
            // udp mode: 'udp' when the in-process proxy is running; 'dns' otherwise
            val cckUdpMode = if (ck10809Started) "udp" else "dns"
            Log.i("VpnForegroundService", "Step 4: Starting tun2socks (hev-socks5-tunnel JNI, udp=$cckUdpMode for Cloak)...")
            // 1048576 is the same final argument passed on every tun2socks start in this function.
            val t2sStarted4Cloak = tun2socksEngine.start(cckPfd, ckSocksPort, udpMode = cckUdpMode, 1048576)
            if (!t2sStarted4Cloak) {
                Log.e("VpnForegroundService", "Step 4 FAILED: tun2socks failed to start")
                // The TUN is closed before the engine is stopped, and tunPfd is cleared so the
                // outer catch does not close it a second time.
                cckPfd.close()
                tunPfd = null
                cloakEngine.forceDisconnected()
                return false
            }

            logF("=== connectSingle SUCCESS: CLOAK_OPENVPN → InProcessSocksProxy:$ckSocksPort → ck-client:1984 → TUN:${cckPfd.fd} ===")
            // The probe port matches the SOCKS5 port tun2socks was actually given: 10809 or 1984.
            setActiveSocks5ProbePort(ckSocksPort)
            return true
        }

        // SSH_TUNNEL path
        // Flow: SSH tunnel → SOCKS5:10808 → InProcessSocksProxy:10809 → TUN
        if (originalConfig.protocol == VpnProtocol.SSH_TUNNEL) {
            Log.i("VpnForegroundService", "SSH_TUNNEL (САША): connecting via SSH to ${originalConfig.serverHost}:${originalConfig.serverPort}...")

            // Step 2: Start SSH tunnel (SOCKS5:10808)
            Log.i("VpnForegroundService", "Step 2: Starting SshTunnelEngine...")
            val sshTunnelResult = sshTunnelEngine.connect(originalConfig)
            if (sshTunnelResult.isFailure) {
                Log.e("VpnForegroundService", "Step 2 FAILED: SSH tunnel failed: ${sshTunnelResult.exceptionOrNull()?.message}")
                return false
            }
            Log.i("VpnForegroundService", "Step 2 DONE: SSH tunnel started, SOCKS5:10808 listening")

            // Step 2b: Start InProcessSocksProxy:10809 → SOCKS5:10808
            inProcessSocksProxy?.stop()
            val ssh10809Proxy = InProcessSocksProxy(
                listenPort = 10809,
                upstreamHost = "127.0.0.1",
                upstreamPort = 10808,
                vpnService = this,
                ruDirectBypass = ruLocalApp
            )
            val ssh10809Started = ssh10809Proxy.start()
            if (ssh10809Started) inProcessSocksProxy = ssh10809Proxy
            // Falls back to the SSH tunnel's SOCKS5 on 10808 when 10809 cannot be bound.
            val sshSocksPort = if (ssh10809Started) 10809 else 10808
            Log.i("VpnForegroundService", "Step 2b: InProcessSocksProxy ${if (ssh10809Started) "OK → port $sshSocksPort" else "FAILED → direct SSH:10808"}")

            // Step 2c: Verify the SSH tunnel forwards traffic before setting up TUN.
            var sshTunnelVerified = false
            // Tries three times before any TUN exists; waits are 500 ms, then 2000 ms twice, about
            // 4.5 s plus verify time at worst.
            for (attempt in 1..3) {
                delay(if (attempt == 1) 500L else 2000L)
                sshTunnelVerified = verifyTunnel(sshSocksPort)
                Log.i("VpnForegroundService", "Step 2c: SSH tunnel verify attempt $attempt/3: ${if (sshTunnelVerified) "OK" else "FAILED"}")
                if (sshTunnelVerified) break
            }
            if (!sshTunnelVerified) {
                Log.e("VpnForegroundService", "Step 2c FAILED: SSH SOCKS5 not forwarding traffic after 3 attempts")
                // Only this SSH verification failure is reported through connectionReporter in
                // this function.
                connectionReporter.report(
                    protocol = originalConfig.protocol,
                    serverIp = originalConfig.serverHost,
                    serverPort = originalConfig.serverPort,
                    success = false,
                    failReason = "tunnel_verify_failed",
                    transport = originalConfig.transport
                )
                sshTunnelEngine.forceDisconnected()
                return false
            }
            Log.i("VpnForegroundService", "Step 2c DONE: SSH tunnel verified — SOCKS5 forwarding confirmed")

            // Step 3: Create TUN interface
            Log.i("VpnForegroundService", "Step 3: Creating TUN interface...")
            val sshTunResult = tunManager.create(originalConfig.serverHost, "", true, allTrafficEnabled, currentProtocol)
            if (sshTunResult is TunResult.FatalFailure) {
                Log.e("VpnForegroundService", "Step 3 FAILED (fatal): ${sshTunResult.reason}")
                lastFatalTunFailureReason.set(sshTunResult.reason)
                sshTunnelEngine.forceDisconnected()
                return false
            } else if (sshTunResult !is TunResult.Success) {
                Log.e("VpnForegroundService", "Step 3 FAILED: Failed to create TUN interface")
                lastTransientTunFailure.set(true)
                sshTunnelEngine.forceDisconnected()
                return false
            }
            val sshPfd = sshTunResult.pfd
            tunPfd = sshPfd
            Log.i("VpnForegroundService", "Step 3 DONE: TUN created, fd=${sshPfd.fd}")

            // Step 4: tun2socks → socks5 at sshSocksPort
            // udp mode: 'udp' when the in-process proxy is running; 'off' otherwise
            val sshUdpMode = if (ssh10809Started) "udp" else "off"
            Log.i("VpnForegroundService", "Step 4: Starting tun2socks (hev-socks5-tunnel JNI, udp=$sshUdpMode for SSH)...")
            val t2sStarted4Ssh = tun2socksEngine.start(sshPfd, sshSocksPort, udpMode = sshUdpMode, 1048576)
            if (!t2sStarted4Ssh) {
                Log.e("VpnForegroundService", "Step 4 FAILED: tun2socks failed to start")
                sshPfd.close()
                tunPfd = null
                sshTunnelEngine.forceDisconnected()
                return false
            }

            logF("=== connectSingle SUCCESS: SSH_TUNNEL → SOCKS5:$sshSocksPort → TUN:${sshPfd.fd} ===")
            setActiveSocks5ProbePort(sshSocksPort)
            return true
        }

        // TRUST_TUNNEL path
        // Does not use xray; the TUN fd is handed to the VpnClient, which reads/writes it directly.
        if (originalConfig.protocol == VpnProtocol.TRUST_TUNNEL) {
            logF("TRUST_TUNNEL (МАША): connecting via VpnClient to ${originalConfig.serverHost}:${originalConfig.serverPort}...")

            // Step 1: Create TUN interface first — the VpnClient takes the fd.
            logF("Step 1: Creating TUN interface for VpnClient...")
            val ttTunResult = try {
                // Uses forceAllTraffic = true; a throw is caught here because no TUN exists yet that
                // needs closing.
                tunManager.create(originalConfig.serverHost, forceAllTraffic = true, allTrafficEnabled = allTrafficEnabled, currentProtocol = currentProtocol)
            } catch (e: Exception) {
                logE("Step 1 FAILED: TUN creation threw: ${e.javaClass.simpleName}: ${e.message}")
                return false
            }
            if (ttTunResult is TunResult.FatalFailure) {
                logE("Step 1 FAILED (fatal): ${ttTunResult.reason}")
                lastFatalTunFailureReason.set(ttTunResult.reason)
                return false
            } else if (ttTunResult !is TunResult.Success) {
                logE("Step 1 FAILED: tunManager.create returned null")
                lastTransientTunFailure.set(true)
                return false
            }
            val ttPfd = ttTunResult.pfd
            tunPfd = ttPfd
            logF("Step 1 DONE: TUN created, fd=${ttPfd.fd}")

            // Step 2: Start TrustTunnel VpnClient with the TUN file descriptor
            val ttTunFd = runCatching { ttPfd.fd }.getOrDefault(-1)
            logF("Step 2: Starting TrustTunnelEngine.connect(VpnClient)...")
            val trustTunnelResult = try {
                trustTunnelEngine.connect(originalConfig, ttPfd, vpnService = this)
            } catch (e: Exception) {
                // Never leak the TUN if connect() throws.
                logE("Step 2 THREW: ${e.javaClass.simpleName}: ${e.message}")
                // Both the throw and the failure result close the TUN and clear tunPfd, since the
                // VpnClient never took ownership.
                try { ttPfd.close() } catch (_: Exception) {}
                tunPfd = null
                return false
            }
            if (trustTunnelResult.isFailure) {
                logE("Step 2 FAILED: TrustTunnel engine failed: ${trustTunnelResult.exceptionOrNull()?.message}")
                try { ttPfd.close() } catch (_: Exception) {}
                tunPfd = null
                return false
            }
            // NOTE: ttPfd stays open — the VpnClient uses it.
            logF("Step 2 DONE: VpnClient started — managing TUN internally")

            // 0 is set because this path opens no SOCKS5 port to probe.
            setActiveSocks5ProbePort(0)
            logF("=== connectSingle SUCCESS: TRUST_TUNNEL → VpnClient → TUN:$ttTunFd ===")
            return true
        }

        Log.i("VpnForegroundService", "Step 1: Starting protocol engine ${originalConfig.protocol}...")

        // Step 1: Start protocol engine (xray-based protocols)
        Log.i("VpnForegroundService", "Step 1: server=${originalConfig.serverHost}:${originalConfig.serverPort}, uuid=${originalConfig.uuid?.take(8)}, pwd=${if (originalConfig.password != null) "***" else null}")
        // Only prefixes of uuid and the public key are logged, and the password is logged only as
        // present or null.
        Log.i("VpnForegroundService", "Step 1: sni=${originalConfig.sni}, pubKey=${originalConfig.realityPublicKey?.take(12)}, shortId=${originalConfig.realityShortId}")

        // Iran users and Russian exit servers force all-traffic mode.
        val isIranUser = detectConnectRegion() == UserRegion.IRAN
        val isRussianExit = originalConfig.serverHost in com.talrario.android.config.ServerConfig.RUSSIAN_EXIT_IPS
        // forceAllTraffic goes only into the engine config; the TUN below still gets the user's
        // allTrafficEnabled.
        val forceAllTraffic = allTrafficEnabled || isIranUser || isRussianExit
        if (isRussianExit && !allTrafficEnabled) {
            Log.i("VpnForegroundService", "🇷🇺 Russia exit: forcing allTrafficMode=true (expat needs RU IP for .ru domains: RZD/OKKO/Sber)")
        }
        // Start the DNS relay before the xray engine, unless Double VPN already runs its own.
        // A relay that fails to start does not fail the tunnel.
        val startedRelayServer = if (config.chainProxy) {
            // true is kept even when the chain's relay failed to start, so the engine config
            // assumes a relay in both Double VPN cases.
            true // Double VPN already runs its own DNS relay (see chain block above)
        } else {
            dnsRelayServer?.stop()
            dnsRelayServer = null
            try {
                val relay = DnsOverTcpRelay(
                    upstreamHost = "127.0.0.1",
                    upstreamPort = 10808,
                    localRuResolve = ruLocalApp
                )
                val server = relay.Server()
                server.start()
                dnsRelayServer = server
                logF("DNS relay started on 127.0.0.1:5354 → SOCKS5:10808 (ruLocal=$ruLocalApp)")
                true
            } catch (e: Exception) {
                // A false result goes to the engine config as dnsRelayActive=false.
                logW("DNS relay start failed, xray will query 8.8.8.8 directly: ${e.javaClass.simpleName}: ${e.message}")
                false
            }
        }
        val connectConfig = config.copy(
            allTrafficMode = forceAllTraffic,
            dnsRelay = startedRelayServer
        )

        // Start the xray engine with the adjusted config
        val protocolEngineStarted = xrayEngine.connect(connectConfig)
        if (protocolEngineStarted.isFailure) {
            Log.e("VpnForegroundService", "Step 2 FAILED: Engine start failed: ${protocolEngineStarted.exceptionOrNull()?.message}")
            // The relay started above is stopped on every later failure, so no relay outlives a
            // failed engine.
            stopDnsRelayQuietly()
            return false
        }
        Log.i("VpnForegroundService", "Step 1 DONE: Protocol engine started, SOCKS5 should be listening")

        // Step 2: Create TUN interface
        Log.i("VpnForegroundService", "Step 2: Creating TUN interface...")
        // forceAllTraffic is true only for Russian exit servers on this path.
        val tunResult = tunManager.create(originalConfig.serverHost, forceAllTraffic = isRussianExit, allTrafficEnabled = allTrafficEnabled, currentProtocol = currentProtocol)
        if (tunResult is TunResult.FatalFailure) {
            Log.e("VpnForegroundService", "Step 3 FAILED (fatal): ${tunResult.reason}")
            lastFatalTunFailureReason.set(tunResult.reason)
            stopDnsRelayQuietly()
            // The engine is stopped after the relay, the reverse of the order they were started
            // in.
            stopProtocolEngine(originalConfig.protocol)
            return false
        } else if (tunResult !is TunResult.Success) {
            Log.e("VpnForegroundService", "Step 3 FAILED: Failed to create TUN interface")
            lastTransientTunFailure.set(true)
            stopDnsRelayQuietly()
            stopProtocolEngine(originalConfig.protocol)
            return false
        }
        val pfd = tunResult.pfd
        tunPfd = pfd
        Log.i("VpnForegroundService", "Step 3 DONE: TUN created, fd=${pfd.fd}")

        // Step 3: Start tun2socks → socks5 at socksPort
        // Trust Tunnel uses SOCKS5 port 10807, the others 10808.
        val socksPort = if (originalConfig.protocol == VpnProtocol.TRUST_TUNNEL) 10807 else 10808
        val tun2socksUdpMode = "udp"
        logF("Step 3: starting hev-socks5-tunnel (JNI) fd=${pfd.fd} socks5=$socksPort udp=$tun2socksUdpMode")
        val tun2socksStarted = tun2socksEngine.start(pfd, socksPort, udpMode = tun2socksUdpMode, 1048576)
        logF("Step 3: hev-socks5-tunnel start -> $tun2socksStarted (poisoned=${HevSocks5Tunnel.isPoisoned()})")

        if (tun2socksStarted) {
            logF("=== connectSingle SUCCESS: ${originalConfig.protocol} → SOCKS5:$socksPort → TUN:${pfd.fd} → hev-socks5-tunnel ===")
            true
        } else {
            Log.e("VpnForegroundService", "Step 4 FAILED: tun2socks failed to start")
            // A wedged native engine needs the restart prompt.
            if (HevSocks5Tunnel.isPoisoned()) notifyHevWedgeOnce()
            // Closed before the relay and engine are stopped, and cleared so the outer catch does
            // not close it again.
            pfd.close()
            tunPfd = null
            stopDnsRelayQuietly()
            stopProtocolEngine(originalConfig.protocol)
            false
        }

    } catch (e: Exception) {
        // Engines and proxies started before the throw are not stopped here; only tun2socks, the
        // TUN and the DNS relay are.
        Log.e("VpnForegroundService", "connectSingle error: ${e.message}", e)
        // Close a TUN left open by the failed attempt.
        if (tunPfd != null) {
            Log.w("VpnForegroundService", "connectSingle exception safety: closing leaked TUN fd=${tunPfd?.fd}")
            // tun2socks is stopped before its TUN fd is closed.
            try { tun2socksEngine.stop() } catch (_: Exception) {}
            try { tunPfd?.close() } catch (_: Exception) {}
            tunPfd = null
        }
        stopDnsRelayQuietly()
        false
    }
}
