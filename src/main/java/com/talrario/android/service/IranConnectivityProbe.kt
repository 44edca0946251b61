/*
 * Runs a one-off reachability check of a fixed target list and reports the outcome to a backend.
 * maybeRun is the only entry point: after a startup delay it checks the detected region and a
 * stored timestamp, then probes each target in turn on the IO dispatcher, building one JSON object
 * per target. send wraps those objects with device and network details and POSTs them to each
 * report URL in order. The vpnService field, set from outside at any time, decides whether probe
 * and report sockets are protected.
 */
package com.talrario.android.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log

import com.talrario.android.domain.model.UserRegion
import com.talrario.android.util.RegionDetector

import dagger.hilt.android.qualifiers.ApplicationContext

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Connectivity probe that runs ONLY when the device's resolved region is
 * IRAN. Checks raw TCP reachability (connect only, no TLS handshake) of a
 * small set of targets, bypassing the VPN tunnel via VpnService.protect(),
 * and reports per-target success/fail + ms to the
 * /api/v1/health/connectivity-probe endpoint.
 *
 * Runs at most once per 6 h (SharedPreferences last_run_ms throttle).
 */
@Singleton
class IranConnectivityProbe @Inject constructor(
    @ApplicationContext private val context: Context,
    private val regionDetector: RegionDetector,
) {
    /** When set, protects probe and report sockets from the VPN tunnel. */
    @Volatile var vpnService: android.net.VpnService? = null

    /**
     * The order here is the order in which targets are probed and in which they appear in the
     * reported results array. The name is only a label copied into each result.
     */
    private val targets = listOf(
        Target("alpha_bg",  "203.0.113.10", 2443),
        Target("trojan_bg", "203.0.113.10", 8443),
        Target("beta_buh",  "203.0.113.20", 2083),
        Target("cdn_cf",    "203.0.113.30", 443),
    )

    /**
     * Any exception after the delay is logged and swallowed, so callers never see a failure from
     * the probe or the report.
     */
    suspend fun maybeRun() {
        // Startup delay before region detection
        kotlinx.coroutines.delay(STARTUP_DELAY_MS)
        try {
            val region = regionDetector.detectRegion()
            if (region != UserRegion.IRAN) return

            // On the first run no timestamp exists, so last is 0 and the elapsed time is huge,
            // which lets the run go ahead. If the clock moves backward, the difference can go
            // negative and the run stays throttled.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val last = prefs.getLong(KEY_LAST_RUN, 0L)
            if (System.currentTimeMillis() - last < THROTTLE_MS) {
                Log.d(TAG, "Throttled (last run ${(System.currentTimeMillis() - last)} ms ago)")
                return
            }
            // The timestamp is saved before probing and sending, so a run whose report fails still
            // blocks the next run for the full throttle window.
            prefs.edit().putLong(KEY_LAST_RUN, System.currentTimeMillis()).apply()

            // Targets are probed one after another rather than in parallel. With 4 targets and a
            // 2.5 s timeout, the worst case is about 10 s.
            val results = withContext(kotlinx.coroutines.Dispatchers.IO) {
                targets.map { probe(it) }
            }
            val okCount = results.count { it.optBoolean("ok") }
            Log.i(TAG, "Probed ${results.size} targets from IRAN: $okCount reachable")
            send(results)
        } catch (e: Exception) {
            Log.w(TAG, "Probe run failed: ${e.message}")
        }
    }

    /**
     * Never throws. Any connect error yields ok=false, so every target produces exactly one result
     * object.
     */
    private fun probe(t: Target): JSONObject {
        val t0 = System.currentTimeMillis()
        var ok = false
        try {
            val s = Socket()
            // Bypass the VPN tunnel — VpnService.protect exempts a socket from
            // the tunnel routing so the connection goes through the physical
            // interface instead.
            vpnService?.protect(s)
            // The socket is protected before connect, because protection has to be in place before
            // the connection is routed.
            s.connect(InetSocketAddress(t.host, t.port), PROBE_TIMEOUT_MS)
            s.close()
            ok = true
        } catch (_: Exception) { /* host unreachable / refused / timeout */ }
        // Failed targets report 0 ms rather than the time spent waiting. A value of 0 with
        // ok=false therefore means unreachable, not instant.
        val ms = if (ok) (System.currentTimeMillis() - t0).toInt() else 0
        return JSONObject().apply {
            put("target", t.name)
            put("host", t.host)
            put("port", t.port)
            put("ok", ok)
            put("ms", ms)
        }
    }

    private suspend fun send(results: List<JSONObject>): Unit = withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val net = cm?.activeNetwork
            val caps = net?.let { cm?.getNetworkCapabilities(it) }
            // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular transports
            // is labelled "wifi". No active network, or missing capabilities, gives "unknown".
            val netType = when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "mobile"
                else -> "unknown"
            }
            val payload = JSONObject().apply {
                put("device_id", anonymousDeviceId())
                put("region", "IR")
                // Falls back to an empty string when there is no TelephonyManager or no operator
                // name.
                put("operator", tm?.networkOperatorName.orEmpty())
                put("network_type", netType)
                put("app_version", "1.0.156")
                put("platform", "android")
                put("results", JSONArray(results))
            }
            // Send via raw HttpsURLConnection whose sockets are protected, so
            // the POST goes out outside the VPN tunnel.
            //
            // Try the primary endpoint first, then the mirror.
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            val candidates = listOf(
                REPORT_URL,
                MIRROR_URL,
            )
            // The first 2xx response ends the function. A non-2xx code or an exception moves on to
            // the next URL. Only when every URL fails does the warning after the loop get logged.
            for (url in candidates) {
                try {
                    val conn = (URL(com.talrario.android.data.api.BackendOverride.url(url)).openConnection() as HttpsURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        connectTimeout = SEND_TIMEOUT_MS
                        readTimeout = SEND_TIMEOUT_MS
                        doOutput = true
                        sslSocketFactory = object : SSLSocketFactory() {
                            override fun getDefaultCipherSuites() = factory.defaultCipherSuites
                            override fun getSupportedCipherSuites() = factory.supportedCipherSuites
                            // The layered overload gets a socket that is already connected, too late
                            // to protect, so it is closed and a protected one is opened in its place.
                            override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
                                // Without a VpnService there is nothing to protect, so the already
                                // connected socket is simply wrapped in TLS.
                                if (vpnService == null) return factory.createSocket(s, host, port, autoClose)
                                s.close()
                                // Calls the two-argument overload below, which opens the
                                // replacement protected connection.
                                return createSocket(host, port)
                            }
                            override fun createSocket(host: String, port: Int): Socket {
                                val s = Socket()
                                vpnService?.protect(s)
                                s.connect(InetSocketAddress(host, port), SEND_TIMEOUT_MS)
                                // autoClose=true ties the plain socket's lifetime to the TLS
                                // socket, so closing the TLS socket also closes the protected one.
                                return factory.createSocket(s, host, port, true)
                            }
                            // These remaining overloads pass straight through to the default
                            // factory with no protect call.
                            override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = factory.createSocket(host, port, localHost, localPort)
                            override fun createSocket(host: InetAddress, port: Int): Socket = factory.createSocket(host, port)
                            override fun createSocket(host: InetAddress, port: Int, localAddr: InetAddress, localPort: Int): Socket = factory.createSocket(host, port, localAddr, localPort)
                        }
                    }
                    // Writing the body and then reading responseCode is what sends the request.
                    // The use block closes the output stream even if the write throws.
                    conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    conn.disconnect()
                    if (code in 200..299) {
                        Log.i(TAG, "Probe report sent to $url")
                        return@withContext
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Probe report to $url failed: ${e.message}")
                }
            }
            Log.w(TAG, "Probe report: all endpoints failed (will retry after throttle)")
        } catch (e: Exception) {
            Log.w(TAG, "Probe send failed: ${e.message}")
        }
    }

    /**
     * Produces a 64-character lowercase hex SHA-256 digest. ANDROID_ID gives the same value on
     * every run. When it is null, a random UUID is hashed instead, so the id changes on each run.
     */
    private fun anonymousDeviceId(): String {
        val raw = android.provider.Settings.Secure.getString(
            context.contentResolver, android.provider.Settings.Secure.ANDROID_ID,
        ) ?: java.util.UUID.randomUUID().toString()
        return java.security.MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private data class Target(val name: String, val host: String, val port: Int)

    companion object {
        private const val TAG = "IranConnectivityProbe"
        private const val REPORT_URL = "https://probe-primary.example/api/v1/health/connectivity-probe"
        private const val MIRROR_URL = "https://probe-mirror.example/api/v1/health/connectivity-probe"
        private const val PREFS_NAME = "iran_connectivity_probe"
        private const val KEY_LAST_RUN = "last_run_ms"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val THROTTLE_MS = 6L * 60 * 60 * 1000L      // 6 hours
        /**
         * The delay in maybeRun sits outside the try, so cancellation during the wait propagates
         * to the caller instead of being logged.
         */
        private const val STARTUP_DELAY_MS = 10_000L
        /**
         * Used as the per-target connect timeout, which bounds each probe.
         */
        private const val PROBE_TIMEOUT_MS = 2_500
        /**
         * Used for both the HTTP connect and read timeouts and for the protected socket's own
         * connect, so each report attempt can wait on several of these limits in turn.
         */
        private const val SEND_TIMEOUT_MS = 5_000
    }
}
