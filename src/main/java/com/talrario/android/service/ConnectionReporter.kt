package com.talrario.android.service

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.data.api.EndpointRegistry
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.RegionDetector
import com.talrario.android.util.RegionSignals
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сообщает серверу результаты подключений.
 *
 * Если отправка не удалась (офлайн, сервер недоступен) — очередь в SharedPreferences
 * и повторная отправка при следующем успешном подключении.
 */
@Singleton
class ConnectionReporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val regionDetector: RegionDetector,
) {
    // When set, report sockets are protected so they bypass the tunnel.
    @Volatile
    var vpnService: VpnService? = null
    /**
     * SupervisorJob keeps one failed report coroutine from cancelling the others. IO suits the
     * blocking HTTP and preference work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Hosts come from the registry's order for "api", so that order decides which host is tried
     * first.
     */
    private fun registryUrls(path: String): List<String> =
        EndpointRegistry.get().orderedHosts("api")
            .map { com.talrario.android.data.api.BackendOverride.url("https://$it$path") }

    /**
     * Отправить результат подключения (fire-and-forget).
     * Если не удалось — сохранить в очередь для отложенной отправки.
     */
    fun report(
        protocol: VpnProtocol,
        serverIp: String,
        serverPort: Int,
        success: Boolean,
        latencyMs: Long? = null,
        failReason: String? = null,
        tunnelVerified: Boolean? = null,
        transport: String? = null,  // уточнение транспорта VLESS Reality ("ws" или другой)
    ) {
        scope.launch {
            try {
                // Payloads are built at call time, so network type, region and probes reflect the
                // moment of this report.
                val payload = buildPayload(protocol, serverIp, serverPort, success, latencyMs, failReason, tunnelVerified, transport)
                val sent = sendReport(payload)
                if (sent) {
                    // Flush offline queue when online
                    flushOfflineQueue()
                } else {
                    // A failed send is queued without flushing. Older entries wait for the next
                    // successful report.
                    enqueueReport(payload)
                }
            } catch (e: Exception) {
                // Exceptions are only logged. When one is thrown before enqueueReport, that report
                // is lost.
                Log.d(TAG, "Report failed (non-critical): ${e.message}")
            }
        }
    }

    /**
     * Отправить все накопленные отчёты из очереди.
     */
    fun flushOfflineQueue() {
        scope.launch {
            val queue = loadQueue()
            if (queue.isEmpty()) return@launch

            val remaining = mutableListOf<JSONObject>()
            for (payload in queue) {
                // Each queued report is retried on its own. Those still failing are written back
                // in their original order.
                if (!sendReport(payload)) {
                    remaining.add(payload)
                }
            }
            // Queue loads and saves run in separate coroutines with no lock, so a concurrent
            // enqueue between load and save here can be overwritten.
            saveQueue(remaining)
            if (queue.size > remaining.size) {
                Log.i(TAG, "Flushed ${queue.size - remaining.size} queued reports, ${remaining.size} remaining")
            }
        }
    }

    private fun buildPayload(
        protocol: VpnProtocol,
        serverIp: String,
        serverPort: Int,
        success: Boolean,
        latencyMs: Long?,
        failReason: String?,
        tunnelVerified: Boolean?,
        transport: String?,
    ): JSONObject {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        // Тип сети: wifi / mobile / unknown.
        val isWifi = connectivityManager?.let { cm ->
            cm.activeNetwork?.let { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        } ?: false
        val isMobile = connectivityManager?.let { cm ->
            cm.activeNetwork?.let { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }
        } ?: false
        // Wi-Fi wins when the active network has both transports.
        val networkType = when {
            isWifi -> "wifi"
            isMobile -> "mobile"
            else -> "unknown"
        }

        val operatorName = telephonyManager?.networkOperatorName ?: ""
        val regionCode = getRegionCode()

        // SHA-256 идентификатор устройства
        val anonymousDeviceId = getAnonymousDeviceId()

        // attempt_id. Формат: "{unix_time_s}_{deviceid_first16}".
        val unixTimeS = System.currentTimeMillis() / 1000
        // Example: time 1700000000 with an id starting "ab12cd34ef56ab78" gives
        // "1700000000_ab12cd34ef56ab78". Two attempts in the same second share this id.
        val attemptId = "${unixTimeS}_${anonymousDeviceId.take(16)}"

        // A missing latency is sent as 0, so 0 can mean unknown as well as instant.
        val safeLatency = latencyMs ?: 0L
        // VLESS Reality не через WS — отдельный protocol key "vless_reality".
        // VLESS Reality WS и все остальные протоколы — через стандартный protocolToKey.
        val protocolKey = when {
            // Reality over ws reports as "vless". Any other Reality transport, including null,
            // reports as "vless_reality".
            protocol == VpnProtocol.VLESS_REALITY && transport == "ws" -> protocolToKey(protocol)
            protocol == VpnProtocol.VLESS_REALITY -> "vless_reality"
            else -> protocolToKey(protocol)
        }
        return JSONObject().apply {
            put("device_id", anonymousDeviceId)
            put("protocol", protocolKey)
            put("server_ip", serverIp)
            put("server_port", serverPort)
            put("operator", operatorName)
            put("network_type", networkType)
            put("region", regionCode)
            put("city", "") // City is not collected
            put("success", success)
            if (failReason != null) put("fail_reason", failReason)
            put("connect_ms", safeLatency)
            // A null verification result is sent as false.
            put("tunnel_verified", tunnelVerified ?: false)
            put("attempt_id", attemptId)
            put("app_version", "1.0.156")
            put("platform", "android")
            put("timestamp", unixTimeS)
            // Прикладываем probe-результаты последних resolve-операций из EndpointRegistry.
            try {
                // The probe list is read at build time. Reports queued offline keep the probes
                // from when they were built.
                val probes = com.talrario.android.data.api.EndpointRegistry.get().collectProbes()
                if (probes.isNotEmpty()) {
                    val arr = org.json.JSONArray()
                    // Только последние 10 записей
                    probes.takeLast(10).forEach { p ->
                        arr.put(org.json.JSONObject().apply {
                            put("kind", p.kind)
                            put("host", p.host)
                            if (p.ip != null) put("ip", p.ip)
                            put("ok", p.ok)
                            put("status", p.status)
                            put("ms", p.ms)
                            if (p.err != null) put("err", p.err)
                            if (p.local != null) put("local", p.local)
                        })
                    }
                    put("endpoint_probes", arr)
                }
            } catch (_: Throwable) {
                // non-fatal — идём без probe-результатов
            }
        }
    }

    private fun sendReport(payload: JSONObject): Boolean =
        // Новый путь на всех хостах, затем legacy-путь на первом хосте;
        // postJson перебирает URL по порядку до первого 2xx.
        (registryUrls(REPORT_PATH) + registryUrls(LEGACY_REPORT_PATH).take(1))
            .let { urls -> postJson(urls, payload) != null }
            .also { ok ->
                if (ok) Log.d(TAG, "Reported: ${payload.optString("protocol")}@${payload.optString("server_ip")} success=${payload.optBoolean("success")}")
            }

    /**
     * POST JSON pinned to a fixed endpoint list. Returns the response
     * body on success or null on failure. Stops at the first 2xx.
     */
    private fun postJson(fullUrls: List<String>, payload: JSONObject): String? {
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val registry = com.talrario.android.data.api.EndpointRegistry.get()
        for (fullUrl in fullUrls) {
            // Record outcome and timing for this host in the registry.
            val host = try { URL(fullUrl).host } catch (_: Exception) { null }
            val startMs = System.currentTimeMillis()
            try {
                val conn = URL(fullUrl).openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.doOutput = true
                // Sockets created through the two protected overloads are passed to
                // VpnService.protect first, so this traffic leaves outside the tunnel. The
                // remaining overloads delegate straight to the default factory and are not
                // protected.
                conn.sslSocketFactory = object : SSLSocketFactory() {
                    override fun getDefaultCipherSuites() = factory.defaultCipherSuites
                    override fun getSupportedCipherSuites() = factory.supportedCipherSuites
                    override fun createSocket(s: Socket, h: String, p: Int, a: Boolean): Socket {
                        if (vpnService == null) return factory.createSocket(s, h, p, a)
                        // The given socket is already connected, too late to protect, so it is
                        // closed and the protected overload below opens one in its place.
                        s.close()
                        return createSocket(h, p)
                    }
                    // Builds a plain socket so it can be protected before connect, then connects
                    // it with TIMEOUT_MS and layers TLS over it with autoClose true. Closing the
                    // TLS socket therefore also closes the underlying one.
                    override fun createSocket(host: String, port: Int): Socket {
                        val socket = Socket()
                        vpnService?.protect(socket)
                        socket.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                        return factory.createSocket(socket, host, port, true)
                    }
                    override fun createSocket(host: String, port: Int, lh: InetAddress, lp: Int): Socket =
                        factory.createSocket(host, port, lh, lp)
                    override fun createSocket(host: InetAddress, port: Int): Socket =
                        factory.createSocket(host, port)
                    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
                        factory.createSocket(address, port, localAddress, localPort)
                }
                conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                // responseCode blocks until the server answers or readTimeout (5 s) expires. Any
                // failure is recorded for this host, and the loop then moves to the next URL.
                val code = conn.responseCode
                val body = try {
                    // On a non-2xx response inputStream throws. The body falls back to "", and
                    // only the code matters here.
                    conn.inputStream?.bufferedReader()?.readText() ?: ""
                } catch (_: Exception) { "" }
                conn.disconnect()
                // Only 2xx counts as success. Redirects and 4xx move on to the next URL.
                val ok = code in 200..299
                host?.let { h ->
                    registry.noteHostOutcome(
                        "api",
                        h, ok, code, ms = System.currentTimeMillis() - startMs,
                    )
                }
                if (ok) return body
            } catch (e: Exception) {
                host?.let { h ->
                    registry.noteHostOutcome(
                        "api",
                        h, false, error = e, ms = System.currentTimeMillis() - startMs,
                    )
                }
            }
        }
        // Null means every URL failed or the list was empty.
        return null
    }

    /**
     * Отправить результаты проб на /probe/report (fire-and-forget).
     *
     * Записи probe-очереди с тем же (device_id, operator, region) сливаются с текущим
     * отчётом в один POST. Если отправка не удалась или сервер ответил rate_limited —
     * текущий отчёт попадает в отдельную офлайн-очередь (PROBE_QUEUE_KEY), которая
     * прореживается через ProbeQueuePolicy.
     */
    fun reportProbeResults(results: List<ServerHealthClient.ProbeResult>) {
        // An empty result list sends nothing and leaves the probe queue untouched.
        if (results.isEmpty()) return
        scope.launch {
            try {
                val now = System.currentTimeMillis()
                val payload = buildProbePayload(results)
                // The queue is pruned before partitioning, so stale entries are neither merged nor
                // kept.
                val queue = pruneProbeQueue(loadProbeQueue(), now)

                // Extract batch key components from payload (device, op, region)
                val payloadTriple = Triple(
                    payload.optString("device_id"),
                    payload.optString("operator"),
                    payload.optString("region")
                )

                // Split queue into "mergeable with current payload" (same batch_key) vs "other"
                val (batch, rest) = queue.partition { q ->
                    Triple(q.optString("device_id"), q.optString("operator"), q.optString("region")) == payloadTriple
                }

                // Build the actual POST body:
                //   - if there are batch-mates, merge payload + batch-mates into one JSONObject
                //   - otherwise send payload alone
                val merged = if (batch.isEmpty()) payload else {
                    // The current payload goes first, so its device_id, operator and region become
                    // the top-level fields of the merged body.
                    val all = listOf(payload) + batch
                    mergeProbeEntries(all)
                }

                val sent = postJson(registryUrls(PROBE_REPORT_PATH), merged)
                // A 2xx body that contains "rate_limited" counts as a failure. The merged batch
                // then stays in the queue, and the current payload is queued as well.
                if (sent != null && !sent.contains("rate_limited")) {
                    // Success → save remainder (rest) to queue, drop batch (which was merged and sent)
                    saveProbeQueue(rest)
                } else {
                    // Failure → append current payload to queue (with timestamp) and prune
                    val entry = JSONObject(payload.toString()).apply {
                        put(QUEUED_AT_KEY, now)
                    }
                    // This appends to the full pruned queue, not to rest. Batch-mates that were
                    // merged but not accepted therefore remain queued for the next attempt.
                    saveProbeQueue(pruneProbeQueue(queue + entry, now))
                    Log.d(TAG, "Probe report queued (transport=${sent == null}, queue=${queue.size + 1})")
                }
            } catch (e: Exception) {
                Log.d(TAG, "Probe report failed (non-critical): ${e.message}")
            }
        }
    }

    private fun buildProbePayload(results: List<ServerHealthClient.ProbeResult>): JSONObject {
        val rawTelephony = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
        val arr = JSONArray()
        for (r in results) {
            arr.put(JSONObject().apply {
                put("ip", r.ip)
                put("port", r.port)
                put("proto", r.proto)
                put("ok", r.ok)
                // latency_ms only when known.
                r.latencyMs?.let { put("latency_ms", it) }
            })
        }
        return JSONObject().apply {
            put("device_id", getAnonymousDeviceId())
            put("operator", rawTelephony?.networkOperatorName ?: "")
            put("region", getRegionCode())
            put("results", arr)
        }
    }

    /**
     * Слить несколько probe-записей в один POST-body: поля берутся из первой записи
     * (без _queued_at), results[] всех записей объединяются по порядку.
     */
    private fun mergeProbeEntries(entries: List<JSONObject>): JSONObject {
        // The first entry is copied through toString before _queued_at is removed. This keeps the
        // caller's object, which may also be a queued entry, unchanged.
        val first = JSONObject(entries[0].toString()).apply { remove(QUEUED_AT_KEY) }
        val merged = JSONArray()
        // Start with entries[0].results, append entries[1..n].results
        val firstResults = first.optJSONArray("results") ?: JSONArray()
        for (i in 0 until firstResults.length()) merged.put(firstResults.get(i))
        for (i in 1 until entries.size) {
            // Entries without a results array are skipped rather than failing the merge.
            val rs = entries[i].optJSONArray("results") ?: continue
            for (j in 0 until rs.length()) merged.put(rs.get(j))
        }
        first.put("results", merged)
        return first
    }

    /** Применить policy чтобы отбросить stale/excess записи. */
    private fun pruneProbeQueue(queue: List<JSONObject>, nowMs: Long): List<JSONObject> {
        // Entries without _queued_at get 0. ProbeQueuePolicy then sees them as stamped at
        // epoch time.
        val queuedAtMs = queue.map { it.optLong(QUEUED_AT_KEY, 0L) }
        val keepIdxs = ProbeQueuePolicy.keepIndices(queuedAtMs, nowMs)
        // The indices returned by ProbeQueuePolicy decide which entries survive and in what order.
        return keepIdxs.map { queue[it] }
    }

    private fun loadProbeQueue(): List<JSONObject> {
        // A missing or corrupt stored value yields an empty queue. The next save then overwrites
        // it.
        val raw = prefs.getString(PROBE_QUEUE_KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Exception) { emptyList() }
    }

    private fun saveProbeQueue(queue: List<JSONObject>) {
        val arr = JSONArray()
        queue.forEach { arr.put(it) }
        prefs.edit().putString(PROBE_QUEUE_KEY, arr.toString()).apply()
    }

    private fun enqueueReport(payload: JSONObject) {
        val queue = loadQueue().toMutableList()
        // The queue is capped at MAX_QUEUE_SIZE (50). The 51st report evicts the oldest, so the
        // queue never grows past 50.
        if (queue.size >= MAX_QUEUE_SIZE) {
            queue.removeAt(0) // Drop oldest
        }
        queue.add(payload)
        saveQueue(queue)
        Log.d(TAG, "Queued report (queue size: ${queue.size})")
    }

    private fun loadQueue(): List<JSONObject> {
        // Same fallback as the probe queue: an unparsable value is treated as empty and
        // overwritten on the next save.
        val raw = prefs.getString(QUEUE_KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Exception) { emptyList() }
    }

    private fun saveQueue(queue: List<JSONObject>) {
        val arr = JSONArray()
        queue.forEach { arr.put(it) }
        prefs.edit().putString(QUEUE_KEY, arr.toString()).apply()
    }

    private fun getAnonymousDeviceId(): String {
        // When ANDROID_ID is null, a random UUID is used instead. The hash then differs on every
        // call, so reports are not linked to the same device.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()

        // SHA-256 хеш — не отправляем сырой Android ID
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(androidId.toByteArray(Charsets.UTF_8))
        // This is a 32-byte digest turned into 64 lowercase hex characters. For example, the byte
        // 0x0a becomes "0a".
        return hash.joinToString("") { "%02x".format(it) }
    }

    private fun protocolToKey(proto: VpnProtocol): String = when (proto) {
        VpnProtocol.VLESS_REALITY -> "vless"
        VpnProtocol.TROJAN -> "trojan"
        VpnProtocol.CLOAK_OPENVPN -> "cloak_openvpn"
        VpnProtocol.SSH_TUNNEL -> "ssh_tunnel"
        VpnProtocol.TRUST_TUNNEL -> "trusttunnel"
        VpnProtocol.AUTO -> "auto"
    }

    /** Shared [RegionDetector] cache when known, else network/SIM/Locale. */
    private fun getRegionCode(): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A failing cache lookup becomes null and falls through to the network, SIM and locale
        // signals.
        val cached = runCatching { regionDetector.cachedCountryCode() }.getOrNull()
        val networkIso = tm?.networkCountryIso?.uppercase()
        val simIso = tm?.simCountryIso?.uppercase()
        val locale = Locale.getDefault().country.uppercase()
        return RegionSignals.countryCode(cached, networkIso, simIso, locale)
    }

    companion object {
        private const val TAG = "ConnectionReporter"
        private const val REPORT_PATH = "/api/v1/health/crowdsourced-report"
        // Старое имя эндпоинта; пробуется после нового.
        private const val LEGACY_REPORT_PATH = "/api/v1/health/report"
        /**
         * This applies to the TCP connect and to each read, so a single dead host can cost up to
         * about 10 s.
         */
        private const val TIMEOUT_MS = 5_000
        private const val MAX_QUEUE_SIZE = 50
        private const val PREFS_NAME = "connection_reporter_queue"
        private const val QUEUE_KEY = "offline_queue"
        // Probe-specific offline queue.
        private const val PROBE_REPORT_PATH = "/api/v1/probe/report"
        private const val PROBE_QUEUE_KEY = "probe_offline_queue"
        private const val QUEUED_AT_KEY = "_queued_at"  // timestamp для prune
    }
}
