/*
 * Keeps the endpoint lists used for each kind of traffic, starting from a built-in seed config and
 * switching to configs fetched from the seed hosts that pass EndpointsCore.validate. install
 * builds the singleton, restores the state file and starts a throttled background refresh.
 * refreshNow fetches from every target at once and adopts validated configs no older than the last
 * accepted version. Callers report probe results through noteOutcome or noteHostOutcome, which
 * feed a five-minute penalty map and a per-kind last-good key. ordered hands both to
 * EndpointsCore.ordered to rank candidates. Config fields are volatile, the maps and probe log are
 * each locked on themselves, and adoption runs under a mutex.
 */
package com.talrario.android.data.api

import android.content.Context
import android.util.Log
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * With a null context there is no state file, so loading and saving both return at once and
 * nothing touches disk.
 */
class EndpointRegistry private constructor(private val context: Context?) {

    companion object {
        private const val TAG = "EndpointRegistry"
        /**
         * Written under filesDir, holding the raw config, lastAcceptedVersion and the lastGood
         * map.
         */
        private const val STATE_FILE = "endpoint-registry.json"
        const val ENDPOINTS_PATH = "/files/endpoints.json"

        // Minimum interval between background signed-config refreshes (6 h).
        private const val REFRESH_THROTTLE_MS = 6L * 60 * 60 * 1000L

        // Penalty TTL after a failure, so a host that just failed is
        // skipped for 5 min.
        private const val PENALTY_TTL_MS = 5L * 60 * 1000L

        /**
         * recordProbe drops the oldest entries past this count, so at most 32 outcomes wait
         * between collectProbes calls.
         */
        private const val PROBE_LOG_CAP = 32

        // Timeouts for the config fetch so a hung seed host doesn't stall a caller.
        private const val FETCH_CONNECT_TIMEOUT_S = 8L
        private const val FETCH_READ_TIMEOUT_S = 10L

        /**
         * Volatile so that get() on another thread sees the instance that install stored.
         */
        @Volatile private var instance: EndpointRegistry? = null
        /**
         * Built lazily with no context, so it serves the seed config and never persists.
         */
        private val seedOnly: EndpointRegistry by lazy { EndpointRegistry(null) }

        /**
         * Call once from Application.onCreate(). Loads verified persisted
         * state (if any), kicks the first background refresh, and returns
         * the ready-to-use singleton. Idempotent.
         */
        fun install(context: Context): EndpointRegistry {
            instance?.let { return it }
            val reg = EndpointRegistry(context.applicationContext)
            // Stored before loadPersisted runs, so get() on another thread can briefly return it
            // still holding the seed config.
            instance = reg
            reg.loadPersisted()
            // lastRefreshAt is still 0 here, so the throttle check in refreshAsync passes without
            // force.
            reg.refreshAsync()
            return reg
        }

        /** Current singleton; returns a seed-only registry if [install] was
         *  never called (unit tests / very early callers). */
        fun get(): EndpointRegistry = instance ?: seedOnly
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later refreshes can still
     * launch; IO suits OkHttp's blocking execute.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Makes the version check and the config swap in refreshNow one step against concurrent
     * refreshNow calls.
     */
    private val mutex = Mutex()

    /**
     * Parsed once per instance. The `!!` makes construction throw if parse returns null. Its
     * apiBases are the only source of config fetch targets, even after another config is adopted.
     */
    private val seed: EndpointsCore.Config = EndpointsCore.parse(
        JSONObject(
            """
            {
              "version": 1, "key_id": "seed",
              "api_bases": [
                {"host":"alpha.example","ip":"203.0.113.10","weight":100},
                {"host":"alpha.example","ip":"203.0.113.20","weight":95},
                {"host":"beta.example","ip":"203.0.113.30","weight":90},
                {"host":"gamma.example","ip":"203.0.113.20","weight":90},
                {"host":"delta.example","ip":"203.0.113.10","weight":20}
              ],
              "site_origins": [
                {"host":"alpha.example","ip":"203.0.113.10","weight":100},
                {"host":"alpha.example","ip":"203.0.113.20","weight":95},
                {"host":"beta.example","ip":"203.0.113.30","weight":90},
                {"host":"gamma.example","ip":"203.0.113.20","weight":90},
                {"host":"delta.example","ip":"203.0.113.10","weight":20}
              ],
              "health_feeds": [
                {"host":"alpha.example","ip":"203.0.113.10","weight":100},
                {"host":"alpha.example","ip":"203.0.113.20","weight":90},
                {"host":"beta.example","ip":"203.0.113.30","weight":60},
                {"host":"gamma.example","ip":"203.0.113.20","weight":60}
              ],
              "update_urls": [
                {"host":"alpha.example","ip":"203.0.113.10","weight":100},
                {"host":"alpha.example","ip":"203.0.113.20","weight":95},
                {"host":"beta.example","ip":"203.0.113.30","weight":90},
                {"host":"gamma.example","ip":"203.0.113.20","weight":90}
              ],
              "bridges": [
                {"host":"relay1.gamma.example","ip":"203.0.113.40","weight":100},
                {"host":"relay2.gamma.example","ip":"203.0.113.50","weight":100},
                {"host":"relay3.gamma.example","ip":"203.0.113.60","weight":40}
              ],
              "binary_downloads": {
                "apk": [
                  {"host":"alpha.example","ip":"203.0.113.10","weight":100},
                  {"host":"alpha.example","ip":"203.0.113.20","weight":90},
                  {"host":"beta.example","ip":"203.0.113.30","weight":90}
                ],
                "exe": [
                  {"host":"alpha.example","ip":"203.0.113.10","weight":100},
                  {"host":"alpha.example","ip":"203.0.113.20","weight":90},
                  {"host":"beta.example","ip":"203.0.113.30","weight":90}
                ]
              },
              "min_supported": {"windows":"1.0.050","android":"1.0.050","linux":"1.0.050"}
            }
            """.trimIndent()
        )
    )!!

    /**
     * Replaced whole, never changed in place; swapped by loadPersisted and refreshNow.
     */
    @Volatile
    private var config: EndpointsCore.Config = seed
    /**
     * Zero means nothing has been accepted beyond the seed; persist and hasSignedConfig test for a
     * value above zero.
     */
    @Volatile
    private var lastAcceptedVersion = 0L
    /**
     * Set by the first pinnedSiteOrigin call, and nothing in this class resets it, so later
     * adoptions and penalties do not move it.
     */
    @Volatile
    private var pinnedSiteOriginHost: String? = null
    /**
     * Set at the start of refreshNow, so direct calls also restart the six-hour window.
     */
    @Volatile
    private var lastRefreshAt = 0L
    /**
     * Allows one refreshAsync-started refresh at a time; direct refreshNow calls do not check it.
     */
    private val refreshing = AtomicBoolean(false)

    /**
     * Maps kind to the key of the endpoint that last succeeded; guarded by synchronized(lastGood).
     */
    private val lastGood = HashMap<String, String>()
    /**
     * recordProbe takes this lock and then lastGood's, the only place both locks are held.
     */
    private val penalties = HashMap<String, Long>() // endpoint key -> expiry epoch ms
    private val probeLog = ArrayDeque<ProbeOutcome>()

    /**
     * local is null for successes and for failures without an exception; status is 0 when no HTTP
     * response arrived.
     */
    data class ProbeOutcome(
        val kind: String, val host: String, val ip: String?, val ok: Boolean,
        val status: Int, val ms: Long, val err: String?, val local: Boolean?
    )

    /**
     * Pinned fetches derive from it through newBuilder, so they keep these timeouts.
     */
    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(FETCH_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
            .readTimeout(FETCH_READ_TIMEOUT_S, TimeUnit.SECONDS)
            .build()
    }

    // ---- persistence ----
    private fun stateFile(): File? = context?.let { File(it.filesDir, STATE_FILE) }

    private fun loadPersisted() {
        try {
            val f = stateFile() ?: return
            if (!f.exists()) return
            val o = JSONObject(f.readText())
            val cfgO = o.optJSONObject("config") ?: return
            val acc = o.optLong("lastAcceptedVersion", 0)
            // A minimum of 0 lets any version through; only the validation result decides.
            val cfg = EndpointsCore.validate(cfgO, 0)
            if (cfg == null) {
                Log.w(TAG, "persisted config failed verification - using seed")
                return
            }
            config = cfg
            // Example: stored version 7 with config v5 gives 7, so a later fetched v6 fails the
            // check in refreshNow.
            lastAcceptedVersion = maxOf(acc, cfg.version)
            // Reached only after the config validates; a file with no or invalid config leaves
            // lastGood empty.
            o.optJSONObject("lastGood")?.let { lg ->
                lg.keys().forEach { k -> lastGood[k] = lg.optString(k) }
            }
            Log.i(TAG, "loaded persisted endpoints v${cfg.version}")
        } catch (e: Exception) {
            Log.w(TAG, "state load failed: ${e.message}")
        }
    }

    private fun persist() {
        try {
            val f = stateFile() ?: return
            val lg = JSONObject()
            // Copied under the lock so the JSON comes from one consistent snapshot.
            synchronized(lastGood) { lastGood.forEach { (k, v) -> lg.put(k, v) } }
            val o = JSONObject().apply {
                // The seed is never written; a file without "config" makes loadPersisted return
                // before reading lastGood.
                if (lastAcceptedVersion > 0) put("config", config.raw)
                put("lastAcceptedVersion", lastAcceptedVersion)
                put("lastGood", lg)
            }
            // Writing a temp file and renaming it keeps the old state file whole if the write
            // stops partway.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(o.toString())
            if (!tmp.renameTo(f)) {
                // rename can fail across fs; fall back to direct write
                f.writeText(o.toString()); tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "state save failed: ${e.message}")
        }
    }

    // ---- background signed-config fetch ----
    fun refreshAsync(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: a call 5 h after the last refresh returns here unless force is set.
        if (!force && now - lastRefreshAt < REFRESH_THROTTLE_MS) return
        // A second caller loses the compare-and-set and returns while a refresh is running.
        if (!refreshing.compareAndSet(false, true)) return
        scope.async {
            // The flag is cleared even when refreshNow throws or is cancelled.
            try { refreshNow() } finally { refreshing.set(false) }
        }
    }

    /** Network-change hook; throttled like any background refresh. */
    fun onNetworkChange() { refreshAsync() }

    /** Fetches /files/endpoints.json from every seed host in PARALLEL.
     *  Adopts each config that verifies AND has a version
     *  >= lastAcceptedVersion. Returns true if a config was
     *  adopted. Safe to call directly. */
    suspend fun refreshNow(): Boolean = withContext(Dispatchers.IO) {
        lastRefreshAt = System.currentTimeMillis()
        val targets = seedFetchTargets()
        // fetchOne catches exceptions and returns null, so one failed target does not make
        // awaitAll throw.
        val results = targets.map { t -> scope.async { fetchOne(t) } }.awaitAll()
        var adopted = false
        // All fetches finish first; results are then checked in target order, not arrival order.
        for (cfgO in results) {
            if (cfgO == null) continue
            // The minimum rises as configs are adopted in this loop, so later results must be at
            // least as new.
            val cfg = EndpointsCore.validate(cfgO, lastAcceptedVersion)
            if (cfg == null) {
                Log.w(TAG, "fetched config rejected (bad signature or version ${cfgO.optLong("version")} < $lastAcceptedVersion)")
                continue // try next
            }
            mutex.withLock {
                // Rechecked under the lock because another refreshNow may have raised the version
                // since validation. With >=, equal versions from later targets replace earlier
                // ones and are persisted again.
                if (cfg.version >= lastAcceptedVersion) {
                    config = cfg
                    lastAcceptedVersion = cfg.version
                    persist()
                    adopted = true
                    Log.i(TAG, "adopted endpoints v${cfg.version} (${cfg.apiBases.size} api bases)")
                }
            }
        }
        adopted
    }

    private fun seedFetchTargets(): List<EndpointsCore.Endpoint> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<EndpointsCore.Endpoint>()
        // Each seed host by NAME (system DNS) AND by its pinned seed IP.
        for (s in seed.apiBases) {
            // Each seed entry yields a name-only target resolved by system DNS and the pinned-IP
            // target itself; seen keys drop repeats.
            for (cand in listOf(EndpointsCore.Endpoint(s.host, null, s.weight), s)) {
                if (seen.add(cand.key)) out.add(cand)
            }
        }
        return out
    }

    /**
     * Records one "config" probe per attempt and returns null on any failure instead of throwing.
     */
    internal fun fetchOne(target: EndpointsCore.Endpoint): JSONObject? {
        val t0 = System.currentTimeMillis()
        return try {
            // Only pinned targets get their own Dns; name-only targets reuse the shared client.
            val client = if (target.ip != null) {
                baseClient.newBuilder().dns(pinnedDns(target.host, target.ip)).build()
            } else baseClient
            val req = Request.Builder()
                .url(BackendOverride.url("https://${target.host}$ENDPOINTS_PATH"))
                .header("Accept", "application/json")
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                val ms = System.currentTimeMillis() - t0
                if (resp.isSuccessful) {
                    // A 2xx body that is not JSON counts as a failure, but with a 2xx status it
                    // gets no penalty; return@use makes the use block yield null.
                    val o = try { JSONObject(body) } catch (_: Exception) {
                        recordProbe("config", target, false, resp.code, ms, "bad json", null) ; return@use null
                    }
                    recordProbe("config", target, true, resp.code, ms, null, null)
                    o
                } else {
                    recordProbe("config", target, false, resp.code, ms, "http ${resp.code}", null)
                    null
                }
            }
        } catch (e: Exception) {
            val ms = System.currentTimeMillis() - t0
            // A failure EndpointsCore classifies as local is logged with status 0 but not
            // penalized.
            val local = EndpointsCore.isLocalFailure(e)
            recordProbe("config", target, false, 0, ms, "${e.javaClass.simpleName}: ${e.message}", local)
            null
        }
    }

    /** OkHttp Dns that intercepts resolution for [host], answering the
     *  pinned [ip] (with system-resolved fallbacks appended). TLS
     *  verification is unaffected: OkHttp still validates the cert
     *  against the URL hostname (SNI = host). */
    private fun pinnedDns(host: String, ip: String): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Any other hostname, such as a redirect target, goes through system DNS unchanged.
            if (hostname != host) return Dns.SYSTEM.lookup(hostname)
            val pinned = runCatching { InetAddress.getByName(ip) }.getOrNull()
            // A system lookup failure becomes an empty list, so the pinned address still comes
            // back.
            val sys = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrDefault(emptyList())
            // The pinned address comes first and duplicates by address are removed; if both
            // lookups fail the list is empty.
            return (listOfNotNull(pinned) + sys).distinctBy { it.hostAddress }
        }
    }

    // ---- accessors ----
    fun candidates(kind: String): List<EndpointsCore.Endpoint> = when (kind) {
        "api" -> config.apiBases
        "binary_apk" -> config.apkDownloads
        "binary_exe" -> config.exeDownloads
        "site" -> config.siteOrigins
        "health_feeds" -> config.healthFeeds
        "update_urls" -> config.updateUrls
        "bridges" -> config.bridges
        else -> config.apiBases
    }

    /**
     * Expired penalties are pruned on each call; an entry expires once its time is at or before
     * now.
     */
    fun ordered(kind: String): List<EndpointsCore.Endpoint> {
        val penalized = synchronized(penalties) {
            val now = System.currentTimeMillis()
            penalties.entries.removeAll { it.value <= now } // prune expired
            penalties.keys.toSet()
        }
        val good = synchronized(lastGood) { lastGood[kind] }
        return EndpointsCore.ordered(candidates(kind), good, penalized)
    }

    /**
     * distinct keeps the first occurrence, so each host sits where its best-ranked endpoint sits.
     */
    fun orderedHosts(kind: String): List<String> = ordered(kind).map { it.host }.distinct()

    /** Pinned IPs for a host across the api, site, health-feed and
     *  update-url candidate lists. */
    fun pinnedIpsFor(host: String): List<String> {
        // Insertion order follows the api, site, health-feed, update-url order; bridges and
        // downloads are not searched. With the seed, alpha.example gives .10 then .20.
        val out = LinkedHashSet<String>()
        (config.apiBases + config.siteOrigins + config.healthFeeds + config.updateUrls)
            .filter { it.host == host && it.ip != null && it.weight > 0 }
            .forEach { it.ip?.let(out::add) }
        return out.toList()
    }

    fun orderedOrigins(kind: String): List<String> = orderedHosts(kind).map { "https://$it" }

    /** Best site origin as a single URL. */
    fun pinnedSiteOrigin(): String {
        pinnedSiteOriginHost?.let { return "https://$it" }
        // Falls back to alpha.example only when the site list is empty.
        val top = ordered("site").firstOrNull()?.host ?: "alpha.example"
        pinnedSiteOriginHost = top
        return "https://$top"
    }

    /** Bare primary site host. */
    fun pinnedSiteOriginHost(): String = pinnedSiteOrigin().removePrefix("https://")

    fun minSupportedAndroid(): String = config.minSupportedAndroid
    /**
     * Before any config is accepted this reports the seed's version.
     */
    fun activeVersion(): Long = if (lastAcceptedVersion > 0) lastAcceptedVersion else config.version

    /** Record a per-endpoint probe outcome. Feeds ordering penalties +
     *  last-good memory. */
    fun noteOutcome(kind: String, endpoint: EndpointsCore.Endpoint, ok: Boolean, status: Int = 0, error: Throwable? = null, ms: Long = 0) {
        // Success gives no error text; a failure gives the exception's simple name, or "http "
        // plus the status without one.
        val err = if (ok) null else error?.javaClass?.simpleName ?: "http $status"
        // HTTP failures with no exception get null, so a 5xx still earns a penalty.
        val local = if (ok || error == null) null else EndpointsCore.isLocalFailure(error)
        recordProbe(kind, endpoint, ok, status, ms, err, local)
    }

    /** Host-granular variant for callers that learn an outcome per HOST
     *  rather than per `host@ip` key.
     *  On success we credit the first matching registry candidate; on
     *  failure we penalize every candidate for that host. If no registry
     *  candidate exists for the host we record a synthetic endpoint so
     *  last-good memory still works for hosts we learned only at runtime. */
    fun noteHostOutcome(kind: String, host: String, ok: Boolean, status: Int = 0, error: Throwable? = null, ms: Long = 0) {
        // Unknown kinds fall back to api bases in candidates, while the result is still stored
        // under the given kind.
        val matches = candidates(kind).filter { it.host == host }
        // The synthetic endpoint has no IP and weight 0.
        val targets = matches.ifEmpty { listOf(EndpointsCore.Endpoint(host, null, 0)) }
        if (ok) {
            // Only the first match gets its penalty cleared and becomes last-good.
            noteOutcome(kind, targets.first(), true, status, null, ms)
        } else {
            for (t in targets) noteOutcome(kind, t, false, status, error, ms)
        }
    }

    private fun recordProbe(kind: String, e: EndpointsCore.Endpoint, ok: Boolean, status: Int, ms: Long, err: String?, local: Boolean?) {
        val k = e.key
        synchronized(penalties) {
            if (ok) {
                penalties.remove(k)
                synchronized(lastGood) { lastGood[kind] = k }
            } else if (local != true && (status == 0 || status >= 500)) {
                penalties[k] = System.currentTimeMillis() + PENALTY_TTL_MS
            }
        }
        synchronized(probeLog) {
            // Error text is cut to 80 characters.
            probeLog.addLast(ProbeOutcome(kind, e.host, e.ip, ok, status, ms, err?.take(80), local))
            while (probeLog.size > PROBE_LOG_CAP) probeLog.removeFirst()
        }
        // Each success rewrites the state file when a context exists.
        if (ok) context?.let { persist() } // persist last-good on success
    }

    fun collectProbes(): List<ProbeOutcome> = synchronized(probeLog) {
        // Drains the log, so each outcome is returned once.
        val c = probeLog.toList(); probeLog.clear(); c
    }

    /**
     * Also true after loading a persisted file whose stored version is above zero.
     */
    fun hasSignedConfig(): Boolean = lastAcceptedVersion > 0
}
