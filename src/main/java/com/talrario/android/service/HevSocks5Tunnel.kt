package com.talrario.android.service

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import hev.sockstun.TProxyService
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wrapper for the hev-socks5-tunnel native C engine via hev-android bindings.
 *
 * It reads raw IP packets from the TUN fd and forwards them to the local
 * SOCKS5 server.
 *
 * Threading model:
 *   TProxyStartService(config, fd) starts the native engine.
 *   TProxyStopService() signals it to stop.
 *   TProxyGetStats() returns long[] [txPackets, txBytes, rxPackets, rxBytes].
 */
object HevSocks5Tunnel {

    private const val TAG = "HevSocks5Tunnel"

    /** Maximum time to wait for `TProxyStartService` to return before
     *  abandoning the call. */
    private const val START_TIMEOUT_MS = 5_000L

    /** Maximum time to wait for `TProxyStopService` to return before
     *  abandoning. */
    private const val STOP_TIMEOUT_MS = 3_000L

    /** Maximum time to wait for `TProxyGetStats` to return. */
    private const val STATS_TIMEOUT_MS = 1_500L

    /**
     * Tracks whether a start returned Ok and no stop has run since.
     */
    private val running = AtomicBoolean(false)

    /** Bounded dispatcher shared by every JNI call into TProxyService
     *  (start, stop and getStats). */
    private val jni = BoundedNativeCall("hev-jni")

    /** `true` once the native engine is wedged; later start attempts in
     *  the same process are refused. */
    fun isPoisoned(): Boolean = jni.isPoisoned()

    /**
     * Start the hev-socks5-tunnel engine.
     *
     * @param context Android context for writing config file
     * @param tunPfd TUN file descriptor from VpnService
     * @param socks5Port Local SOCKS5 server port (xray's SOCKS5 inbound)
     * @param udpMode UDP mode written to the config; "off" leaves it out
     * @param tcpBufferSize Max TCP buffer size in bytes.
     * @return true if started successfully
     */
    fun start(
        context: Context,
        tunPfd: ParcelFileDescriptor,
        socks5Port: Int = 10808,
        udpMode: String = "udp",
        tcpBufferSize: Int = 65536
    ): Boolean {
        // Checked before anything else, so a wedged engine is never handed a new fd or config.
        if (jni.isPoisoned()) {
            Log.e(TAG, "start() refused: native tunnel engine is wedged (a JNI call never returned); no further tunnel can be started until the app process is restarted")
            return false
        }
        // A second start first stops the current engine. Stop can itself wedge the engine, so the
        // poisoned check is repeated before going on.
        if (running.get()) {
            Log.w(TAG, "Already running, stopping first")
            stop()
            if (jni.isPoisoned()) {
                Log.e(TAG, "start() aborted: native tunnel engine is wedged (a JNI call never returned); no further tunnel can be started until the app process is restarted")
                return false
            }
        }

        // A negative fd means the descriptor is unusable. The raw int is handed to native code,
        // and the ParcelFileDescriptor stays owned by the caller.
        val fd = tunPfd.fd
        if (fd < 0) {
            Log.e(TAG, "Invalid TUN fd: $fd")
            return false
        }

        return try {
            Log.e(TAG, "=== HevSocks5Tunnel.start() ENTERED ===")

            // Make sure the native library is loaded before any JNI call;
            // a load failure is logged here and aborts the start.
            try {
                // Runs before any TProxyService JNI call, so a missing native library fails here
                // rather than inside the bounded dispatcher.
                TProxyService.ensureLoaded()
                Log.e(TAG, "TProxyService.ensureLoaded() OK")
            } catch (t: Throwable) {
                Log.e(TAG, "TProxyService.ensureLoaded() FAILED: ${t.javaClass.name}: ${t.message}", t)
                return false
            }

            // Write config YAML
            val configFile = File(context.filesDir, "hev-socks5-tunnel.yml")
            // The config is rewritten on every start, so the current port, UDP mode and buffer
            // size always replace whatever a previous run wrote.
            configFile.writeText(buildConfig(socks5Port, udpMode, tcpBufferSize))

            Log.e(TAG, "Starting: fd=$fd, socks5=127.0.0.1:$socks5Port, config=${configFile.absolutePath}")

            // Dispatch through the bounded JNI wrapper: if TProxyStartService
            // does not return within START_TIMEOUT_MS the call is abandoned
            // and the start is reported as failed.
            when (val r = jni.call(START_TIMEOUT_MS, "TProxyStartService") {
                // Runs on the bounded dispatcher. The config path and fd are captured here and
                // must stay valid for the engine's lifetime.
                TProxyService.INSTANCE.TProxyStartService(configFile.absolutePath, fd)
            }) {
                is BoundedNativeCall.Outcome.Ok -> {
                    // running becomes true only when the start call returned Ok, so every other
                    // outcome leaves stop() a no-op.
                    running.set(true)
                    Thread.sleep(50)
                    Log.e(TAG, "hev-socks5-tunnel started successfully")
                    true
                }
                BoundedNativeCall.Outcome.TimedOut -> {
                    running.set(false)
                    Log.e(TAG, "TProxyStartService did not return within ${START_TIMEOUT_MS}ms — native tunnel engine is wedged (a JNI call never returned); no further tunnel can be started until the app process is restarted")
                    false
                }
                BoundedNativeCall.Outcome.Poisoned -> {
                    running.set(false)
                    Log.e(TAG, "TProxyStartService did not return within ${START_TIMEOUT_MS}ms — native tunnel engine is wedged (a JNI call never returned); no further tunnel can be started until the app process is restarted")
                    false
                }
                is BoundedNativeCall.Outcome.Failed -> {
                    running.set(false)
                    Log.e(TAG, "Start failed: ${r.error.javaClass.name}: ${r.error.message}", r.error)
                    false
                }
            }
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "UnsatisfiedLinkError: ${e.message}", e)
            false
        } catch (e: Throwable) {
            Log.e(TAG, "Start failed: ${e.javaClass.name}: ${e.message}", e)
            false
        }
    }

    fun stop() {
        // Without a successful start there is nothing to stop, so no JNI dispatch happens.
        if (!running.get()) return
        // Bounded by STOP_TIMEOUT_MS so that disconnect cannot stall on a
        // stuck TProxyStopService.
        when (val r = runCatching {
            // runCatching turns any exception thrown by the dispatcher into Failed, so every path
            // below clears running.
            jni.call(STOP_TIMEOUT_MS, "TProxyStopService") {
                TProxyService.INSTANCE.TProxyStopService()
            }
        }.getOrElse { e -> BoundedNativeCall.Outcome.Failed(e) }) {
            is BoundedNativeCall.Outcome.Ok -> {
                running.set(false)
                // Give the native thread a moment to fully exit
                Thread.sleep(300)
                Log.i(TAG, "hev-socks5-tunnel stopped (waited 300ms for native thread)")
            }
            BoundedNativeCall.Outcome.TimedOut, BoundedNativeCall.Outcome.Poisoned -> {
                // running is cleared even though the native call never returned. A later start
                // then skips its stop-first branch and is refused by the poisoned check.
                running.set(false)
                Log.e(TAG, "TProxyStopService did not return within ${STOP_TIMEOUT_MS}ms — native tunnel engine is wedged (a JNI call never returned); no further tunnel can be started until the app process is restarted")
            }
            is BoundedNativeCall.Outcome.Failed -> {
                running.set(false)
                Log.w(TAG, "Stop error: ${r.error.message}")
            }
        }
    }

    /**
     * Get traffic stats from the engine.
     * @return TrafficStats with tx/rx bytes and packets
     */
    fun getStats(): TrafficStatsResult {
        // Once the engine is wedged there is no useful data to extract,
        // so skip the JNI dispatch and return zero stats.
        if (jni.isPoisoned()) return TrafficStatsResult()

        // Read is bounded too — any outcome other than Ok yields zero stats.
        return when (val r = jni.call(STATS_TIMEOUT_MS, "TProxyGetStats") {
            TProxyService.INSTANCE.TProxyGetStats()
        }) {
            is BoundedNativeCall.Outcome.Ok -> {
                val stats = r.value
                // A null array or one shorter than four entries yields all-zero stats instead of
                // an index error.
                if (stats != null && stats.size >= 4) {
                    TrafficStatsResult(
                        txPackets = stats[0],
                        txBytes = stats[1],
                        rxPackets = stats[2],
                        rxBytes = stats[3]
                    )
                } else TrafficStatsResult()
            }
            else -> TrafficStatsResult()
        }
    }

    /**
     * This reflects only the flag set by start and stop, not whether the native thread is still
     * alive.
     */
    fun isRunning(): Boolean = running.get()

    /**
     * The udp line is emitted only when udpMode is not "off". For example, "udp" becomes "  udp:
     * udp" under socks5, while "off" leaves a blank line and the key is absent.
     */
    private fun buildConfig(
        socks5Port: Int,
        udpMode: String = "udp",
        tcpBufferSize: Int = 65536
    ): String = """
tunnel:
  mtu: 1500
  multi-queue: true
  ipv4: 172.19.0.2
  ipv6: fd00::2

socks5:
  port: $socks5Port
  address: 127.0.0.1
${if (udpMode != "off") "  udp: $udpMode" else ""}

misc:
  log-level: warning
  task-stack-size: 163840
  tcp-buffer-size: $tcpBufferSize
  udp-recv-buffer-size: 524288
  connect-timeout: 5000
  read-write-timeout: 300000
""".trimIndent()

    /**
     * Traffic statistics from hev-socks5-tunnel.
     */
    data class TrafficStatsResult(
        val txPackets: Long = 0,
        val txBytes: Long = 0,
        val rxPackets: Long = 0,
        val rxBytes: Long = 0
    )
}
