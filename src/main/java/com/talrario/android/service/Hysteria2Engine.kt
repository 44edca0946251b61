/*
 * Runs a hysteria2 client binary from the app's native library directory as a child process that
 * serves a SOCKS5 proxy on loopback, and publishes its lifecycle through a state flow. connect
 * writes a YAML config into filesDir, launches the process there, and requires it to survive two
 * seconds and then accept TCP on the SOCKS5 port before reporting Connected and starting a
 * watchdog. disconnect and forceDisconnected both end in stopProcess, which cancels background
 * jobs, stops the process softly then forcibly, runs shell kills and waits for the port to close.
 * The process and job fields are shared between these calls and the background coroutines.
 */
package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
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

/**
 * Scoped as a Hilt singleton, so the app shares one child process, one scope and one state flow.
 */
@Singleton
class Hysteria2Engine @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * SupervisorJob keeps a failure in one child coroutine, such as a log reader, from cancelling
     * the watchdog or the other reader.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var process: Process? = null
    private var logJob: Job? = null
    private var watchdogJob: Job? = null

    /**
     * Starts as Disconnected; callers only see the read-only state view, and every transition is
     * written here.
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /** hysteria2 binary is inside nativeLibraryDir */
    private val binPath: File get() = File(context.applicationInfo.nativeLibraryDir, "libhysteria2.so")

    /**
     * Returns success only once the SOCKS5 port answers; a Connected engine is first disconnected
     * so the old process releases the port.
     */
    suspend fun connect(config: VpnConfig): Result<Unit> {
        if (_state.value is VpnState.Connected) disconnect()
        _state.value = VpnState.Connecting

        return withContext(Dispatchers.IO) {
            try {
                val bin = binPath
                // A missing binary ends the attempt with an Error state before any config is
                // written or process started.
                if (!bin.exists()) {
                    _state.value = VpnState.Error(VpnFailReason.UNKNOWN, "libhysteria2.so not found")
                    return@withContext Result.failure(Exception("hysteria2 binary not found"))
                }
                Log.i(Hysteria2Engine.TAG, "hysteria2 binary: ${bin.absolutePath}, executable=${bin.canExecute()}")

                // Must come before startProcess, which launches the client with filesDir, the
                // directory holding this file, as its working directory.
                writeConfig(config)
                Log.i(Hysteria2Engine.TAG, "Config written to ${context.filesDir}/config")

                startProcess(bin)

                // Connected is set before the watchdog starts because the watchdog only reports a
                // dead process while the state is Connected.
                _state.value = VpnState.Connected(VpnProtocol.HYSTERIA2, config.serverName)
                Log.i(Hysteria2Engine.TAG, "Hysteria2 connected to ${config.serverHost}:${config.serverPort}")
                startProcessWatchdog()
                Result.success(Unit)
            } catch (e: Exception) {
                stopProcess()
                _state.value = VpnState.Error(VpnFailReason.UNKNOWN, e.message ?: "Unknown error")
                Log.e(Hysteria2Engine.TAG, "Hysteria2 connect failed: ${e.message}")
                Result.failure(e)
            }
        }
    }

    suspend fun disconnect(): Result<Unit> {
        // Disconnecting is published before the IO switch because stopProcess can block for
        // several seconds: up to 2s soft wait, 1s forced wait, 2s per shell kill and 1.5s port
        // wait.
        _state.value = VpnState.Disconnecting
        return withContext(Dispatchers.IO) {
            stopProcess()
            _state.value = VpnState.Disconnected
            Log.i(Hysteria2Engine.TAG, "Hysteria2 disconnected")
            Result.success(Unit)
        }
    }

    /** Forcibly kills hysteria2, sets Disconnected */
    fun forceDisconnected() {
        // Not suspending, so the calling thread itself performs every blocking wait in
        // stopProcess.
        stopProcess()
        _state.value = VpnState.Disconnected
    }

    private fun writeConfig(config: VpnConfig) {
        // User-supplied values pass through yamlQuote so quotes or newlines cannot break the YAML;
        // SNI falls back to the server host, and the QUIC windows are 8 MiB per stream and 20 MiB
        // per connection.
        val yaml = """
            server: ${yamlQuote("${config.serverHost}:${config.serverPort}")}
            
            auth: ${yamlQuote(config.password ?: "")}
            
            tls:
              sni: ${yamlQuote(config.sni ?: config.serverHost)}
              insecure: false
            
            bandwidth:
              up: 0 mbps
              down: 0 mbps
            
            fastOpen: true
            lazy: false
            
            quic:
              initStreamReceiveWindow: 8388608
              maxStreamReceiveWindow: 8388608
              initConnReceiveWindow: 20971520
              maxConnReceiveWindow: 20971520
              maxIdleTimeout: 120s
              keepAlivePeriod: 30s
              disablePathMTUDiscovery: false
            
            socks5:
              listen: 127.0.0.1:$SOCKS5_PORT
        """.trimIndent()

        // Overwrites the previous config on every connect.
        File(context.filesDir, "config").writeText(yaml)
    }

    /** Wraps a value as a YAML double-quoted scalar. */
    private fun yamlQuote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""

    private suspend fun startProcess(bin: File) {
        val cmd = listOf(bin.absolutePath, "client", "--disable-update-check")

        Log.i(Hysteria2Engine.TAG, "Starting: ${cmd.joinToString(" ")}  (workdir=${context.filesDir})")

        val pb = ProcessBuilder(cmd)
        pb.directory(context.filesDir)
        // Stderr stays separate so it can be logged apart from stdout and read into the early-exit
        // message.
        pb.redirectErrorStream(false)

        process = pb.start()

        // Only the stdout reader is kept in logJob; the stderr reader below is not tracked and
        // ends when its stream ends or fails.
        logJob = scope.launch {
            try {
                process?.inputStream?.bufferedReader()?.forEachLine { line ->
                    Log.d(Hysteria2Engine.TAG, "hysteria2 stdout: $line")
                }
            } catch (_: Exception) {}
        }
        scope.launch {
            try {
                process?.errorStream?.bufferedReader()?.forEachLine { line ->
                    Log.i(Hysteria2Engine.TAG, "hysteria2: $line")
                }
            } catch (_: Exception) {}
        }

        // Wait 2s, then make sure the process is still alive
        delay(2000)
        // A process that exits within two seconds fails fast instead of spending the port polling.
        val p = process
        if (p == null || !p.isAlive) {
            val stderr = try {
                // Takes at most 500 characters of what remains on stderr, falling back to an empty
                // message if reading fails.
                process?.errorStream?.bufferedReader()?.readText()?.take(500) ?: ""
            } catch (_: Exception) { "" }
            throw RuntimeException("Hysteria2 exited immediately. stderr: $stderr")
        }
        Log.i(Hysteria2Engine.TAG, "Hysteria2 process alive after 2s, waiting for SOCKS5 port...")

        // Poll up to 10 times, 1s apart, until the SOCKS5 port is actually listening.
        val portReady = run {
            // Each attempt spends up to 500 ms connecting plus 1s sleeping; if the port answers on
            // attempt 3, startProcess returns after about 2s plus two 1s delays.
            for (i in 1..10) {
                if (checkPortListening(SOCKS5_PORT)) {
                    Log.i(Hysteria2Engine.TAG, "Hysteria2 SOCKS5 listening on port $SOCKS5_PORT (attempt $i)")
                    return@run true
                }
                // If process already died, no point waiting
                val alive = process
                if (alive == null || !alive.isAlive) {
                    // exitValue throws while the process still runs, giving -1; a null process
                    // gives a null code.
                    val code = try { alive?.exitValue() } catch (_: Exception) { -1 }
                    throw RuntimeException("Hysteria2 died (exit=$code) while waiting for SOCKS5")
                }
                Log.d(Hysteria2Engine.TAG, "SOCKS5 port $SOCKS5_PORT not ready (attempt $i/10)")
                delay(1000)
            }
            false
        }

        // Ten failed attempts after the 2s wait make up the roughly 12s the message reports.
        if (!portReady) {
            Log.e(Hysteria2Engine.TAG, "Hysteria2: SOCKS5 not listening after 12s — QUIC likely blocked by carrier")
            throw RuntimeException("Hysteria2: SOCKS5 not listening on port $SOCKS5_PORT after 12s (QUIC may be blocked)")
        }
    }

    /** Quick TCP check: is anything listening on this port? */
    private fun checkPortListening(port: Int): Boolean {
        // Any connect failure within 500 ms, refused or timed out, counts as not listening.
        return try {
            val s = Socket()
            s.connect(InetSocketAddress("127.0.0.1", port), 500)
            s.close()
            true
        } catch (e: Exception) { false }
    }

    /**
     * Starts a coroutine that checks every 3s that the hysteria2 process is alive.
     * If it dies while the VPN state is supposed to be Connected, emits Error.
     */
    private fun startProcessWatchdog() {
        // Cancelling the previous watchdog keeps at most one running per connection.
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            // The first check waits 3s, as startProcess already confirmed the process alive.
            delay(3000)
            while (isActive) {
                val p = process
                if (p == null || !p.isAlive) {
                    // Process died — but only flag it if we think we're still connected
                    if (_state.value is VpnState.Connected) {
                        val code = try { p?.exitValue() } catch (_: Exception) { -1 }
                        Log.w(Hysteria2Engine.TAG, "⚠️ Hysteria2 process DIED (exit=$code) — marking as Error")
                        _state.value = VpnState.Error(
                            VpnFailReason.UNKNOWN,
                            "Process died (exit=$code)"
                        )
                    }
                    // The loop ends after the first dead observation whether or not Error was
                    // emitted.
                    break  // no point in watching a dead process
                }
                delay(3000)
            }
        }
    }

    private fun stopProcess() {
        // The watchdog is cancelled first so it cannot see the process being destroyed and emit
        // Error while the state is still Connected.
        watchdogJob?.cancel()
        watchdogJob = null
        logJob?.cancel()
        logJob = null
        val proc = process
        // The field is cleared before the waits so later checks of process treat the engine as
        // stopped.
        process = null
        if (proc != null) {
            // 1. Soft stop
            proc.destroy()
            var dead = false
            // waitFor returns false on timeout; an exception also leaves dead false, which leads
            // to the forced stop.
            try { dead = proc.waitFor(2, TimeUnit.SECONDS) } catch (_: Exception) {}
            // 2. Hard stop if needed
            if (!dead) {
                Log.w(TAG, "hysteria2 didn't exit in 2s, destroyForcibly()")
                proc.destroyForcibly()
                try { proc.waitFor(1, TimeUnit.SECONDS) } catch (_: Exception) {}
            }
        }
        // 3. Kill anything holding SOCKS5 port (handles orphans)
        killPort(SOCKS5_PORT)
        // 4. Wait for port to be truly free — up to 1.5s
        waitForPortFree(SOCKS5_PORT, 1500)
    }

    private fun killPort(port: Int) {
        try {
            // Each fuser runs its stderr into /dev/null and the semicolon runs the tcp6 kill even
            // if the tcp one fails; an exec failure is only logged.
            Runtime.getRuntime().exec(
                arrayOf("sh", "-c", "fuser -k ${port}/tcp 2>/dev/null; fuser -k ${port}/tcp6 2>/dev/null")
            ).waitFor(2, TimeUnit.SECONDS)
            Log.i(TAG, "killPort($port): fuser completed")
        } catch (e: Exception) {
            Log.d(TAG, "killPort($port) fuser failed: ${e.message}")
        }
        try {
            // Matches full command lines by binary name, so this ends every libhysteria2.so and
            // libxray.so process regardless of the port argument.
            Runtime.getRuntime().exec(
                arrayOf("sh", "-c", "pkill -f libhysteria2.so 2>/dev/null; pkill -f libxray.so 2>/dev/null")
            ).waitFor(2, TimeUnit.SECONDS)
            Log.i(TAG, "killPort($port): pkill completed")
        } catch (e: Exception) {
            Log.d(TAG, "killPort($port) pkill failed: ${e.message}")
        }
    }

    /**
     * Spins (sleeping 200ms between attempts) until port is free or timeout.
     * Returns true if port became free, false on timeout.
     */
    private fun waitForPortFree(port: Int, maxWaitMs: Long): Boolean {
        // The start time is deadline minus maxWaitMs, which the success log uses to compute
        // elapsed milliseconds.
        val deadline = System.currentTimeMillis() + maxWaitMs
        while (System.currentTimeMillis() < deadline) {
            try {
                // A successful connect means something still listens; use closes the socket before
                // the 200 ms sleep.
                Socket().use { s ->
                    s.soTimeout = 100
                    s.connect(
                        InetSocketAddress("127.0.0.1", port),
                        100
                    )
                }
            } catch (e: Exception) {
                // Connection failed → port is free
                Log.i(TAG, "waitForPortFree($port): free after ${System.currentTimeMillis() - (deadline - maxWaitMs)}ms")
                return true
            }
            // Connected → port is busy, wait
            Thread.sleep(200)
        }
        Log.w(TAG, "waitForPortFree($port): still in use after ${maxWaitMs}ms!")
        return false
    }

    companion object {
        private const val TAG = "Hysteria2Engine"
        /**
         * Public and shared by the YAML listen address, the readiness poll, the shell kills and
         * the port-free wait.
         */
        const val SOCKS5_PORT = 10808
    }
}
