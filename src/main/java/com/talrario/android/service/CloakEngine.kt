package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class CloakEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /** True when watchdog gave up after MAX_RECONNECT attempts — ck-client truly dead. */
    private val _isDegraded = MutableStateFlow(false)
    val isDegraded: StateFlow<Boolean> = _isDegraded.asStateFlow()

    private var process: Process? = null
    private var logJob: Job? = null

    // Watchdog: restarts ck-client when it dies
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var watchdogJob: Job? = null
    private var lastConfig: VpnConfig? = null
    private var reconnectAttempts = 0
    private var configFile: File? = null

    // SNI rotation: try different cover domains if current one fails
    @Volatile private var sniIndex = 0

    companion object {
        private const val TAG = "CloakEngine"
        const val SOCKS5_PORT = 1984
        private const val MAX_RECONNECT = 3  // restart ck-client up to 3 times

        // SNI cover domains — rotated by silentReconnect().
        private val SNI_ROTATION = listOf(
            "www.microsoft.com",
            "www.bing.com",
            "cdn.jsdelivr.net",
            "www.cloudflare.com",
            "ajax.googleapis.com",
            "www.apple.com",
            "www.amazon.com",
        )

        // ck-client binary is shipped in nativeLibraryDir
        private fun binPath(context: Context) =
            File(context.applicationInfo.nativeLibraryDir, "libck-client.so")
    }

    suspend fun connect(config: VpnConfig): Result<Unit> {
        // Only a Connected engine is torn down first. A call made while Connecting or in Error
        // goes straight on and overwrites the state.
        if (_state.value is VpnState.Connected) disconnect()
        _state.value = VpnState.Connecting
        lastConfig = config
        reconnectAttempts = 0
        sniIndex = 0
        _isDegraded.value = false

        return withContext(Dispatchers.IO) {
            try {
                val bin = binPath(context)
                if (!bin.exists()) {
                    _state.value = VpnState.Error(VpnFailReason.UNKNOWN, "libck-client.so not found")
                    return@withContext Result.failure(Exception("ck-client binary not found"))
                }
                Log.i(TAG, "ck-client binary: ${bin.absolutePath}, executable=${bin.canExecute()}")

                val file = writeConfig(config)
                configFile = file
                Log.i(TAG, "Config written to ${file.absolutePath}")

                startProcess(bin, file, config)

                // Connected is set only after startProcess has returned, which means the SOCKS5
                // port answered.
                _state.value = VpnState.Connected(
                    protocol = VpnProtocol.CLOAK_OPENVPN,
                    serverName = config.serverName
                )
                Log.i(TAG, "Cloak connected to ${config.serverHost}:${config.serverPort}")

                startWatchdog(config)
                Result.success(Unit)
            } catch (e: Exception) {
                // Kills a process that started but failed the port check, so no orphan keeps
                // running after an error.
                stopProcess()
                _state.value = VpnState.Error(VpnFailReason.UNKNOWN, e.message ?: "Unknown error")
                Log.e(TAG, "Cloak connect failed: ${e.message}")
                Result.failure(e)
            }
        }
    }

    suspend fun disconnect(): Result<Unit> {
        _state.value = VpnState.Disconnecting
        return withContext(Dispatchers.IO) {
            stopWatchdog()
            stopProcess()
            _state.value = VpnState.Disconnected
            Log.i(TAG, "Cloak disconnected")
            Result.success(Unit)
        }
    }

    /** Reset in-memory state without awaiting the process scope. */
    fun forceDisconnected() {
        stopWatchdog()
        stopProcess()
        _state.value = VpnState.Disconnected
    }

    // ── Watchdog ──────────────────────────────────────────────────────────────

    private fun startWatchdog(config: VpnConfig) {
        stopWatchdog()
        watchdogJob = scope.launch {
            Log.d(TAG, "Watchdog started")
            while (isActive) {
                // A death is noticed within about 500 ms. Each restart then adds a 2 s pause and
                // up to about 10 s of startup checks.
                delay(500) // 500 ms for fast death detection
                val p = process

                // A null process means stopProcess ran, from disconnect or a restart, so the
                // watchdog ends here.
                if (p == null) {
                    Log.d(TAG, "Watchdog stopped")
                    return@launch
                }
                // ck-client exited — attempt graceful restart
                if (!p.isAlive) {
                    // exitValue throws if the process has not really exited, so -1 marks an
                    // unknown exit code.
                    val exitCode = try { p.exitValue() } catch (_: Exception) { -1 }
                    Log.w(TAG, "ck-client died (exit=$exitCode), reconnectAttempts=$reconnectAttempts/$MAX_RECONNECT")

                    // The counter only goes down in connect and silentReconnect. Three crashes
                    // within one session mark the engine degraded, and the watchdog then exits
                    // without restarting.
                    if (reconnectAttempts >= MAX_RECONNECT) {
                        Log.e(TAG, "ck-client failed $MAX_RECONNECT times — marking as degraded")
                        _isDegraded.value = true
                        _state.value = VpnState.Error(VpnFailReason.UNKNOWN, "ck-client failed after $MAX_RECONNECT restart attempts")
                        Log.d(TAG, "Watchdog stopped")
                        return@launch
                    }
                    // Increment before restarting. A restart that throws still counts, so repeated
                    // failures end in the degraded state rather than looping forever.
                    reconnectAttempts++
                    restartCkClient(config)
                }
            }
            Log.d(TAG, "Watchdog stopped")
        }
    }

    private fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    private suspend fun restartCkClient(config: VpnConfig) {
        Log.i(TAG, "Restarting ck-client (attempt $reconnectAttempts/$MAX_RECONNECT)")
        stopProcess()
        delay(2000) // pause between attempts
        try {
            val bin = binPath(context)
            // The file is rewritten on each start because the stop before it deleted it.
            // currentServerName also picks up the current sniIndex.
            val file = writeConfig(config) // regenerate config (UID/PublicKey unchanged)
            configFile = file
            // If startProcess throws after pb.start, the process is killed but stays in the field.
            // The next watchdog tick then sees it as dead and retries.
            startProcess(bin, file, config)
            Log.i(TAG, "ck-client restarted successfully")
        } catch (e: Exception) {
            Log.e(TAG, "ck-client restart failed: ${e.message}")
            process?.destroyForcibly() // a live process without a SOCKS5 port is of no use
            // reconnectAttempts already incremented — watchdog will retry or give up
        }
    }

    // ── SNI rotation + silent reconnect ──────────────────────────────────────

    /**
     * Returns the cover domain to use for this config.
     * Priority:
     * 1. cloakServerName — server explicitly pins domain, never rotate away
     * 2. SNI_ROTATION[sniIndex] — rotation: microsoft → bing → ...
     */
    private fun currentServerName(config: VpnConfig): String {
        // A pinned cloakServerName always wins. The modulo keeps the rotation index inside the
        // list even if sniIndex ever passes its end.
        return config.cloakServerName
            ?: SNI_ROTATION[sniIndex % SNI_ROTATION.size]
    }

    /**
     * Kills ck-client, rotates to the next cover domain (if server has no hard-pinned SNI),
     * and restarts silently — no VPN tunnel teardown required.
     *
     * Returns true if the restart succeeded, false if no rotation is available
     * (e.g. server pins ServerName or all domains exhausted) or the restart failed.
     */
    suspend fun silentReconnect(): Boolean {
        val config = lastConfig ?: run {
            Log.w(TAG, "silentReconnect: no lastConfig — cannot restart")
            return false
        }
        // Server pins ServerName — no rotation possible
        if (config.cloakServerName != null) {
            Log.i(TAG, "silentReconnect: server pins ServerName — no rotation available")
            return false
        }
        // With seven domains, sniIndex can only reach 6, so silentReconnect can rotate at most six
        // times after each connect before it returns false. connect is what resets the index.
        if (sniIndex >= SNI_ROTATION.size - 1) {
            Log.w(TAG, "silentReconnect: SNI rotation exhausted (${SNI_ROTATION.size} domains tried)")
            return false
        }
        sniIndex++
        Log.i(TAG, "silentReconnect: rotating cover domain → ${currentServerName(config)}")
        return withContext(Dispatchers.IO) {
            try {
                // Stop the watchdog before killing the process. Otherwise it could see the dead
                // process and start its own restart in parallel with this one.
                stopWatchdog()
                stopProcess()
                delay(500)

                val bin = binPath(context)
                val file = writeConfig(config)
                configFile = file
                startProcess(bin, file, config)
                // An intentional rotation should not use up the crash budget, so the counter goes
                // back to zero before a fresh watchdog starts.
                reconnectAttempts = 0 // reset after intentional restart
                startWatchdog(config)

                Log.i(TAG, "silentReconnect: OK on ${currentServerName(config)}")
                true
            } catch (e: Exception) {
                Log.e(TAG, "silentReconnect failed: ${e.message}")
                false
            }
        }
    }

    // ── Config file ───────────────────────────────────────────────────────────

    private fun writeConfig(config: VpnConfig): File {
        val file = File(context.filesDir, "ckclient.json")
        val serverName = currentServerName(config)
        Log.i(TAG, "Cloak config: ServerName=$serverName (sniIndex=$sniIndex)")

        file.writeText("""
{
  "Transport": "direct",
  "ProxyMethod": "socks5",
  "EncryptionMethod": "aes-gcm",
  "UID": "${config.cloakUid ?: ""}",
  "PublicKey": "${config.cloakPublicKey ?: ""}",
  "ServerName": "$serverName",
  "NumConn": 32,
  "BrowserSig": "chrome",
  "KeepAlive": 10,
  "StreamTimeout": 600
}
""".trimIndent())
        return file
    }

    private suspend fun startProcess(bin: File, cfgFile: File, config: VpnConfig) {
        // Kill leftover ck-client processes from a previous run (best-effort)
        try {
            // This kills every process whose command line matches ck-client, not just this
            // engine's child. The 0.3 s sleep gives the old process time to release port 1984
            // before the new one binds it.
            Runtime.getRuntime().exec(arrayOf("sh", "-c", "pkill -f ck-client 2>/dev/null; sleep 0.3")).waitFor()
        } catch (_: Exception) { /* best-effort */ }

        val cmd = listOf(
            bin.absolutePath,
            "-c", cfgFile.absolutePath,
            "-s", config.serverHost,
            "-p", config.serverPort.toString(),
            "-l", SOCKS5_PORT.toString()
        )
        Log.i(TAG, "Starting: ${cmd.joinToString(" ")}")

        val pb = ProcessBuilder(cmd)
            .directory(context.filesDir)
            .redirectErrorStream(false)
        process = pb.start()

        // Draining stdout keeps the child from blocking on a full pipe. Only lines containing
        // error or fatal are logged.
        logJob = scope.launch {
            try {
                process?.inputStream?.bufferedReader()?.use { reader ->
                    reader.forEachLine { line ->
                        if (line.contains("error", ignoreCase = true) || line.contains("fatal", ignoreCase = true))
                            Log.w(TAG, "ck-client: $line")
                    }
                }
            } catch (_: Exception) { }
        }
        scope.launch {
            try {
                process?.errorStream?.bufferedReader()?.use { reader ->
                    reader.forEachLine { line -> Log.w(TAG, "ck-client stderr: $line") }
                }
            } catch (_: Exception) { }
        }

        // ck-client needs time to dial the server and open the SOCKS5 port.
        // Give the process at least 2s, then verify port is open.
        delay(2000)
        // The 2 s delay lets a process with a bad config or server exit, so it is reported as an
        // immediate failure rather than a port timeout.
        if (process?.isAlive != true) {
            // Process already dead — check stderr for immediate failure reason
            val errOut = try {
                process?.errorStream?.bufferedReader()?.readText()?.take(500) ?: ""
            } catch (_: Exception) { "" }
            throw RuntimeException("ck-client exited immediately. stderr: $errOut")
        }
        Log.i(TAG, "ck-client process alive after 2s, waiting for SOCKS5 port...")

        // Probe the SOCKS5 port — if ck-client can't reach the server it never opens 1984
        for (attempt in 1..8) {
            if (checkPortListening(SOCKS5_PORT)) {
                Log.i(TAG, "ck-client SOCKS5 listening on port $SOCKS5_PORT (attempt $attempt)")
                return
            }
            if (process?.isAlive != true) {
                val exit = try { process?.exitValue() } catch (_: Exception) { -1 }
                throw RuntimeException("ck-client died (exit=$exit) while waiting for SOCKS5")
            }
            Log.d(TAG, "SOCKS5 port $SOCKS5_PORT not ready (attempt $attempt/8)")
            delay(1000)
        }
        throw RuntimeException("ck-client: SOCKS5 not listening on port $SOCKS5_PORT after 10s")
    }

    private fun checkPortListening(port: Int): Boolean {
        return try {
            val socket = java.net.Socket()
            // A refused or timed-out connect counts as not listening. The 500 ms bound keeps each
            // probe short.
            socket.connect(java.net.InetSocketAddress("127.0.0.1", port), 500)
            socket.close()
            true
        } catch (_: Exception) { false }
    }

    private fun stopProcess() {
        logJob?.cancel()
        logJob = null
        val p = process
        // Clear the field before killing the process. The watchdog then reads null and exits
        // quietly instead of treating an intentional stop as a crash and restarting.
        process = null
        p?.let {
            it.destroy()  // SIGTERM first
            // Allow 3 s after SIGTERM for a clean exit, then force-kill. An interrupted wait
            // counts as not exited.
            val exited = try { it.waitFor(3, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Exception) { false }
            if (!exited) {
                Log.w(TAG, "ck-client didn't exit in 3s — destroyForcibly()")
                it.destroyForcibly()
            }
        }
        // The config file holds the UID and public key, so it is removed whenever the process
        // stops.
        configFile?.takeIf { it.exists() }?.delete()
        configFile = null
    }
}
