/*
 * Forwards traffic between the TUN descriptor and a local SOCKS5 proxy, preferring the
 * HevSocks5Tunnel JNI engine and otherwise running libtun2socks.so as a child process. After the
 * poisoned check, start stops any previous tunnel and then tries JNI; a false return or any
 * Throwable switches to the process path. useJni records which path ran, so getTrafficStats
 * queries the JNI engine only while it is the active one.
 */
package com.talrario.android.service

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.forEachLine

/**
 * Engine for tun2socks.
 * JNI via Hev socks5 tunnel or process fallback.
 */
@Singleton
class Tun2socksEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "Tun2socksEngine"
    }

    /**
     * Set only by the fallback path and cleared by stop.
     */
    private var fallbackProcess: Process? = null
    private var useJni = true

    /**
     * Start tun2socks.
     * @param tunPfd TUN file descriptor from VpnService.establish()
     * @param socks5Port SOCKS5 proxy port
     */
    fun start(tunPfd: ParcelFileDescriptor, socks5Port: Int = 10808, udpMode: String = "udp", tcpBufferSize: Int = 65536): Boolean {
        // The check comes before stop, so a wedged engine receives no further call from this
        // method.
        if (HevSocks5Tunnel.isPoisoned()) {
            Log.e(TAG, "refusing to start: native tunnel engine is wedged (a JNI call never returned); " +
                "no further tunnel can be started until the app process is restarted")
            return false
        }
        stop()
        return try {
            Log.i(TAG, ">>> HevSocks5Tunnel.start fd=${tunPfd.fd} port=$socks5Port tcpBuf=$tcpBufferSize")
            val ok = HevSocks5Tunnel.start(context, tunPfd, socks5Port, udpMode, tcpBufferSize)
            if (ok) {
                useJni = true
                Log.i(TAG, "<<< JNI OK, tunnel running")
                true
            } else {
                Log.w(TAG, "<<< JNI returned false, trying fallback")
                startProcessFallback(tunPfd, socks5Port)
            }
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "<<< UnsatisfiedLinkError: ${e.message}", e)
            startProcessFallback(tunPfd, socks5Port)
        } catch (e: Throwable) {
            Log.e(TAG, "<<< Exception: ${e.javaClass.name}: ${e.message}", e)
            startProcessFallback(tunPfd, socks5Port)
        }
    }

    private fun startProcessFallback(tunPfd: ParcelFileDescriptor, socks5Port: Int): Boolean {
        useJni = false
        val nativeDir = context.applicationInfo.nativeLibraryDir
        val binary = File(nativeDir, "libtun2socks.so")
        // A missing binary returns false with useJni already set to false.
        if (!binary.exists()) { Log.e(TAG, "libtun2socks.so missing"); return false }
        return try {
            val fdNum = tunPfd.fd
            Log.e(TAG, "Fallback process fd=$fdNum")
            val cmd = listOf(binary.absolutePath, "-device", "fd://$fdNum", "-proxy", "socks5://127.0.0.1:$socks5Port", "-loglevel", "info")
            fallbackProcess = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // A daemon thread copies the merged stdout and stderr into logcat, and because it is a
            // daemon it never keeps the process alive.
            Thread {
                try { fallbackProcess?.inputStream?.bufferedReader()?.forEachLine { Log.i(TAG, "tun2socks: $it") } } catch (_: Exception) {}
            }.apply { isDaemon = true }.start()
            // Startup is judged only by whether the process is still alive after 800 ms, and the
            // calling thread blocks for that time.
            Thread.sleep(800)
            val ok = fallbackProcess?.isAlive == true
            if (!ok) Log.e(TAG, "process died")
            ok
        } catch (e: Exception) { Log.e(TAG, "Fallback err: ${e.message}"); false }
    }

    fun stop() {
        try { if (HevSocks5Tunnel.isRunning()) HevSocks5Tunnel.stop() } catch (e: Exception) { Log.w(TAG, "stop: ${e.message}") }
        // The field is cleared before shutdown, so isRunning stops counting the process right
        // away. destroy is followed by a wait of up to 3 seconds, and only then by a forced kill.
        val process = fallbackProcess
        fallbackProcess = null
        process?.let {
            it.destroy()
            try { if (!it.waitFor(3, TimeUnit.SECONDS)) it.destroyForcibly() } catch (_: Exception) {}
        }
        Log.i(TAG, "tun2socks stopped")
    }

    /**
     * Counts as running if either the JNI engine reports running or the child process is alive.
     */
    fun isRunning(): Boolean = HevSocks5Tunnel.isRunning() || fallbackProcess?.isAlive == true
    /**
     * On the process path a default-constructed TrafficStatsResult is returned, since only the JNI
     * engine is queried for counters.
     */
    fun getTrafficStats(): HevSocks5Tunnel.TrafficStatsResult =
        if (useJni) HevSocks5Tunnel.getStats() else HevSocks5Tunnel.TrafficStatsResult()
}
