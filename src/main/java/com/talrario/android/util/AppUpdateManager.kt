package com.talrario.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.talrario.android.BuildConfig
import com.talrario.android.R
import com.talrario.android.data.api.AndroidUpdateData
import com.talrario.android.data.api.BackendOverride
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class AppUpdateManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: com.talrario.android.data.api.TalrarioApi
) {
    companion object {
        private const val TAG = "AppUpdateManager"
        private const val FILE_PROVIDER_AUTHORITY = "com.talrario.android.fileprovider"
        /** Buffer size for download streaming and hashing. */
        private const val BUFFER_SIZE = 64 * 1024
        /** Minimum ms between state-flow progress emissions while downloading. */
        private const val PROGRESS_MIN_INTERVAL_MS = 50L
        /** Minimum percent delta between emissions. */
        private const val PROGRESS_MIN_DELTA_PCT = 1
        private val gson = com.google.gson.Gson()
        // Primary update server; seed endpoints come from UpdateEndpoints.
        private const val PRIMARY_HOST = "update-primary.example"
        const val PROGRESS_INDETERMINATE = -1   // sentinel for unknown total size

        /** Post-VPN-disconnect wait bounds before starting the download (~400ms floor). */
        private const val VPN_WAIT_MIN_MS = 400L
        private const val VPN_WAIT_MAX_MS = 3_000L
        private const val VPN_WAIT_POLL_MS = 200L

        /** Languages accepted for changelog notes; anything else falls back to ru. */
        private val SUPPORTED_LANGS = setOf("ru", "en", "fa", "zh")

        /** Device language sent to the updates API for the changelog, or ru if unsupported. */
        fun notesLang(): String {
            val lang = java.util.Locale.getDefault().language.lowercase()
            return if (lang in SUPPORTED_LANGS) lang else "ru"
        }
    }

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    private var downloadJob: Job? = null
    @Volatile
    private var cancelled = false
    private var downloadedApk: File? = null
    private var expectedSha256: String? = null
    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Download client:
    // - connectTimeout: 30s
    // - readTimeout: 5 minutes
    // - writeTimeout: 30s
    // - retryOnConnectionFailure: true
    // - followRedirects / followSslRedirects: true
    private val downloadClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val prefs by lazy { context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE) }

    // Pinned IPs first (registry, then UpdateEndpoints), the system resolver only as fallback; duplicates dropped.
    private val pinDns: okhttp3.Dns = object : okhttp3.Dns {
        override fun lookup(hostname: String): List<java.net.InetAddress> {
            // UpdateEndpoints pins are consulted only when the registry has none for this host.
            val registryIps = com.talrario.android.data.api.EndpointRegistry.get()
                .pinnedIpsFor(hostname)
                .ifEmpty { UpdateEndpoints.pinnedIpsFor(hostname, UpdateEndpoints.effectiveSeeds()) }
            // An entry that fails to parse is dropped rather than failing the whole lookup.
            val pinned = registryIps.mapNotNull { runCatching { java.net.InetAddress.getByName(it) }.getOrNull() }
            // A system resolver failure yields an empty list, so pinned addresses alone can still
            // serve the host.
            val system = runCatching { okhttp3.Dns.SYSTEM.lookup(hostname) }.getOrElse { emptyList() }
            // Pinned addresses come first and distinctBy keeps the first occurrence, so OkHttp
            // tries pinned IPs before system-resolved ones for the same host.
            return (pinned + system).distinctBy { it.hostAddress }
        }
    }

    // Update-check client: pinned DNS, modest timeouts, a single attempt per host.
    private val updateCheckClient by lazy {
        OkHttpClient.Builder()
            .dns(pinDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(false)   // the endpoint loop moves on to the next host
            .build()
    }

    private fun loadLastKnownGood(): String? = prefs.getString("last_good_host", null)

    private fun persistLastKnownGood(host: String) {
        prefs.edit().putString("last_good_host", host).apply()
    }

    sealed class UpdateState {
        object Idle : UpdateState()
        object Checking : UpdateState()
        /** All endpoints unreachable while a network is up — non-blocking UI. */
        object Unreachable : UpdateState()
        object UpToDate : UpdateState()
        data class Available(
            val version: String,
            val versionCode: Int,
            val downloadUrl: String,
            val changelog: String,
            val sha256: String?
        ) : UpdateState()
        /** Min-version floor: the running build is below min_supported_version → FORCE install. */
        data class Mandatory(
            val version: String,
            val versionCode: Int,
            val downloadUrl: String,
            val changelog: String,
            val sha256: String?
        ) : UpdateState()
        /** Download progress.
         *  - progressPercent in 0..100 when totalSize is known
         *  - PROGRESS_INDETERMINATE (-1) when Content-Length is missing; UI should show a spinner */
        data class Downloading(val progressPercent: Int) : UpdateState() {
            /**
             * Any negative value counts as indeterminate, not just -1.
             */
            val isIndeterminate: Boolean get() = progressPercent < 0
        }
        object ReadyToInstall : UpdateState()
        data class Error(val message: String) : UpdateState()
    }

    /**
     * Check for available updates.
     *
     * Strategy:
     * 1) Try the primary update API host.
     * 2) If that fails, try every seed endpoint in turn.
     * 3) If everything fails AND a network IS active → Unreachable state.
     *    If no network at all → stay Idle silently.
     */
    suspend fun checkForUpdate() {
        _state.value = UpdateState.Checking
        val currentVersion = BuildConfig.VERSION_NAME
        val lang = notesLang()
        var data: AndroidUpdateData? = null
        var reached: String? = null

        // Primary host first; seed endpoints as fallback if primary fails.
        try {
            // A successful call with null data counts as a failure and falls through to the seeds.
            data = api.checkAndroidUpdate(currentVersion, lang = lang).data
            if (data != null) reached = PRIMARY_HOST
        } catch (e: Exception) {
            Log.w(TAG, "Primary update check ($PRIMARY_HOST) failed: ${e.message}")
        }
        if (data == null) {
            // resolveFromEndpoints returns on the first success, so the callback runs at most
            // once.
            data = resolveFromEndpoints(currentVersion, lang) { h -> reached = h }
        }

        // The host is persisted only when a payload actually came back.
        data?.let { reached?.let(::persistLastKnownGood) }

        // Explicit branch→state mapping via UpdatePolicy.
        when (val decision = UpdatePolicy.classify(currentVersion, data?.version, data?.minSupportedVersion, data != null)) {
            is UpdatePolicy.Decision.Unreachable -> {
                val networkUp = hasNetwork()
                if (networkUp) {
                    Log.w(TAG, "Update check failed on primary and ALL seeds WITH network — surfacing Unreachable")
                    _state.value = UpdateState.Unreachable
                } else {
                    Log.i(TAG, "No network — update check skipped silently")
                    _state.value = UpdateState.Idle
                }
            }
            is UpdatePolicy.Decision.UpToDate -> {
                Log.i(TAG, "App is up to date")
                _state.value = UpdateState.UpToDate
            }
            is UpdatePolicy.Decision.Optional -> {
                Log.i(TAG, "Update available (optional): ${decision.version}")
                // Relies on classify returning Optional or Mandatory only when data is non-null.
                _state.value = data!!.toState(decision.version, mandatory = false)
            }
            is UpdatePolicy.Decision.Mandatory -> {
                Log.i(TAG, "Update MANDATORY (below min_supported): ${decision.version}")
                _state.value = data!!.toState(decision.version, mandatory = true)
            }
        }
    }

    /** Map an [AndroidUpdateData] payload to the correct [UpdateState] (Mandatory vs Available). */
    private fun AndroidUpdateData.toState(version: String, mandatory: Boolean): UpdateState =
        if (mandatory)
            /**
             * A null changelog becomes an empty string; a null sha256 is passed on and later skips
             * verification.
             */
            UpdateState.Mandatory(version, versionCode, downloadUrl, changelog ?: "", sha256)
        else
            UpdateState.Available(version, versionCode, downloadUrl, changelog ?: "", sha256)

    /**
     * Try the seed endpoints in order.
     * Returns the first successful [AndroidUpdateData] or null if ALL failed.
     * On success, [onReached] is invoked with the host that answered (for last-known-good).
     */
    private suspend fun resolveFromEndpoints(
        version: String,
        lang: String,
        onReached: (String) -> Unit
    ): AndroidUpdateData? = withContext(Dispatchers.IO) {
        val registry = com.talrario.android.data.api.EndpointRegistry.get()
        // The last host that answered is passed in so the ordering can use it.
        val ordered = UpdateEndpoints.ordered(UpdateEndpoints.effectiveSeeds(), loadLastKnownGood())
        for (ep in ordered) {
            val (result, err) = fetchFromEndpoint(ep, version, lang)
            if (result != null) {
                onReached(ep.host)
                registry.noteHostOutcome("update_urls", ep.host, true, 200)
                return@withContext result
            }
            // err is null for non-2xx or empty replies and set only when an exception was caught.
            registry.noteHostOutcome("update_urls", ep.host, ok = false, error = err)
        }
        null
    }

    /**
     * Returns (data, null) on a parsed reply, (null, null) on non-2xx or empty body, and (null,
     * exception) when the call or parsing threw.
     */
    private fun fetchFromEndpoint(ep: UpdateEndpoint, version: String, lang: String): Pair<AndroidUpdateData?, Exception?> {
        // Fixed HTTPS against the endpoint host; the update-check client resolves it via pinned DNS.
        val url = "https://${ep.host}/api/v1/updates/check" +
            "?version=${Uri.encode(version)}" +
            "&platform=android&lang=$lang"
        return try {
            val req = Request.Builder()
                .url(BackendOverride.url(url))
                .header("User-Agent", "TALRARIO-Android/$version")
                .header("Accept", "application/json")
                .build()
            // use closes the response on every path, including the early returns.
            updateCheckClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "Seed ${ep.host} update check HTTP ${resp.code}")
                    return Pair(null, null)
                }
                val body = resp.body?.string()
                if (body.isNullOrBlank()) return Pair(null, null)
                // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                // ApiResponse<AndroidUpdateData> rather than a map.
                val type = object : com.google.gson.reflect.TypeToken<com.talrario.android.data.api.ApiResponse<AndroidUpdateData>>() {}.type
                val envelope = gson.fromJson<com.talrario.android.data.api.ApiResponse<AndroidUpdateData>>(body, type)
                val data = envelope?.data
                if (data != null) Log.i(TAG, "Update check via seed ${ep.host} OK")
                return Pair(data, null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Seed ${ep.host} update check failed: ${e.message}")
            Pair(null, e)
        }
    }

    /** Fallback URLs to open in the system browser. */
    fun browserFallbackUrls(): List<String> = UpdateEndpoints.browserFallbackUrls(UpdateEndpoints.effectiveSeeds())

    fun openBrowserFallback() {
        for (url in browserFallbackUrls()) {
            try {
                // NEW_TASK is required because this context is not an Activity.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Log.i(TAG, "Opened browser fallback: $url")
                // Stops at the first URL the system accepts; a failure moves on to the next.
                return
            } catch (e: Exception) {
                Log.w(TAG, "Cannot open $url in browser: ${e.message}")
            }
        }
    }

    /** Dismiss the Unreachable notice. */
    fun dismissUnreachable() {
        // Only Unreachable is cleared, so any other state set meanwhile is left alone.
        if (_state.value is UpdateState.Unreachable) _state.value = UpdateState.Idle
    }

    /** True if an active network with INTERNET capability is present. */
    private fun hasNetwork(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return false
        return try {
            // No active network or no capabilities both count as offline.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) { false }
    }

    /**
     * Full flow: disconnect VPN → wait for transport to drop → download with progress → SHA-256 verify → ready to install.
     *
     * Cancellation is supported via [cancelDownload].
     */
    fun downloadAndInstall(downloadUrl: String, version: String, sha256: String? = null) {
        // Reset on every call; verifySha256 reads expectedSha256 later from the coroutine.
        expectedSha256 = sha256
        cancelled = false

        // Step 1: Disconnect VPN before downloading
        try {
            // Started by class name; if the lookup or startService throws, the download still
            // proceeds with the VPN possibly up.
            val stopIntent = Intent(context, Class.forName("com.talrario.android.service.VpnForegroundService")).apply {
                action = "com.talrario.android.ACTION_DISCONNECT"
            }
            context.startService(stopIntent)
        } catch (e: Exception) {
            Log.w(TAG, "Could not stop VPN: ${e.message}")
        }

        // Set before the coroutine starts, so the UI shows a spinner during the VPN wait.
        _state.value = UpdateState.Downloading(PROGRESS_INDETERMINATE) // size unknown yet

        downloadJob = scope.launch {
            // Step 2: wait for the VPN transport to drop before downloading.
            waitForVpnTeardown()
            val destination = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "talrario-$version.apk")
            if (destination.exists()) destination.delete()
            // Recorded before the download so cancelDownload can delete a partial file.
            downloadedApk = destination

            try {
                downloadWithProgress(downloadUrl, destination)

                // cancelDownload has already set Idle, so no state is written here.
                if (cancelled) return@launch

                // Step 3: Verify SHA-256 checksum
                if (!verifySha256(destination)) return@launch

                Log.i(TAG, "Download complete: ${destination.absolutePath} (${destination.length() / 1024}KB)")
                _state.value = UpdateState.ReadyToInstall
            } catch (e: CancellationException) {
                destination.delete()
                _state.value = UpdateState.Idle
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}", e)
                destination.delete()
                _state.value = UpdateState.Error("Ошибка загрузки: ${e.message}")
            }
        }
    }

    /**
     * Wait (bounded) for the VPN transport to drop after the disconnect intent, instead
     * of a blind sleep. Returns once the transport is gone (after at least [VPN_WAIT_MIN_MS]),
     * or at the [VPN_WAIT_MAX_MS] ceiling.
     */
    private suspend fun waitForVpnTeardown() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
        if (cm == null) { kotlinx.coroutines.delay(VPN_WAIT_MIN_MS); return }
        val start = android.os.SystemClock.elapsedRealtime()
        // Cancellation ends the wait early; the download loop then sees the same flag.
        while (!cancelled) {
            val elapsed = android.os.SystemClock.elapsedRealtime() - start
            val hasVpnTransport = try {
                // A failed capability query counts as no VPN transport.
                cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) == true
            } catch (_: Exception) { false }
            // Floor and ceiling: with 200ms polls, a VPN already gone on the first poll still
            // returns at about 400ms, and a VPN that never drops returns once elapsed reaches
            // 3000ms.
            if (!hasVpnTransport && elapsed >= VPN_WAIT_MIN_MS) {
                Log.i(TAG, "VPN down after ${elapsed}ms — starting download")
                return
            }
            if (elapsed >= VPN_WAIT_MAX_MS) {
                Log.w(TAG, "VPN transport still present after ${elapsed}ms — downloading anyway")
                return
            }
            kotlinx.coroutines.delay(VPN_WAIT_POLL_MS)
        }
    }

    /**
     * Stream-download [url] to [destFile], emitting rate-throttled progress emissions
     * into [_state]. Reports indeterminate progress when Content-Length is missing.
     */
    private suspend fun downloadWithProgress(url: String, destFile: File) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "TALRARIO-Android/${BuildConfig.VERSION_NAME}")
                .build()

            val response = downloadClient.newCall(request).execute()
            if (!response.isSuccessful) {
                throw Exception("HTTP ${response.code}: ${response.message}")
            }

            val body = response.body ?: throw Exception("Empty response body")
            // contentLength() == -1L when server uses chunked transfer encoding
            val totalSize = body.contentLength()
            // contentLength() is -1 when unknown; 0 is also treated as unknown, which keeps the
            // division below from dividing by zero.
            val hasKnownSize = totalSize > 0
            Log.i(TAG, "Downloading: $url (${if (hasKnownSize) "${totalSize / 1024}KB" else "unknown size"})")

            var downloaded = 0L
            // Rate-throttle: emit at most once per PROGRESS_MIN_INTERVAL_MS and only when percent
            // moves by >= PROGRESS_MIN_DELTA_PCT.
            var lastEmitMs = 0L
            // Starting at -1 lets a first reading of 0% pass the delta check.
            var lastEmittedPct = -1
            val buffer = ByteArray(BUFFER_SIZE)

            body.byteStream().use { input ->
                FileOutputStream(destFile).use { output ->
                    while (!cancelled) {
                        // The cancelled flag is only checked between chunks; a stalled read is
                        // bounded by the 5-minute read timeout.
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break

                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead

                        if (hasKnownSize) {
                            // Example: 5_242_880 of 20_971_520 bytes gives 25. The product is
                            // Long, so large files don't overflow, and coerceIn caps bodies longer
                            // than the declared length.
                            val progress = ((downloaded * 100) / totalSize).toInt().coerceIn(0, 100)
                            val nowMs = android.os.SystemClock.elapsedRealtime()
                            // lastEmitMs of 0 means nothing was emitted yet, so the first reading
                            // passes the time check at once.
                            val byTime = lastEmitMs == 0L || (nowMs - lastEmitMs) >= PROGRESS_MIN_INTERVAL_MS
                            val byDelta = progress - lastEmittedPct >= PROGRESS_MIN_DELTA_PCT
                            // Always emit 100% so UI doesn't get stuck at 99%.
                            if (byTime && byDelta || progress >= 100) {
                                _state.value = UpdateState.Downloading(progress)
                                lastEmitMs = nowMs
                                lastEmittedPct = progress
                            }
                        }
                    }
                }
            }

            // A cancelled download leaves no partial file behind.
            if (cancelled) {
                destFile.delete()
                return@withContext
            }

            // Final 100% emission (in case the loop above didn't fire because of throttle).
            _state.value = UpdateState.Downloading(100)
        }
    }

    /**
     * Verify SHA-256 checksum of the downloaded APK against the server-provided hash.
     * If no expected hash was provided, verification is skipped (with a warning log).
     * Returns true if verification passed, false if it failed (and deletes the APK).
     */
    private fun verifySha256(apkFile: File): Boolean {
        val expected = expectedSha256
        // A null or blank hash accepts the file unverified.
        if (expected.isNullOrBlank()) {
            Log.w(TAG, "No SHA-256 from server, skipping integrity check")
            return true // server didn't send hash — skip check
        }

        try {
            val digest = MessageDigest.getInstance("SHA-256")
            BufferedInputStream(FileInputStream(apkFile), BUFFER_SIZE).use { input ->
                val buf = ByteArray(BUFFER_SIZE)
                var read: Int
                while (input.read(buf).also { read = it } != -1) {
                    digest.update(buf, 0, read)
                }
            }
            // Lowercase hex, 64 characters; the case-insensitive comparison below also accepts an
            // uppercase server hash.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }

            if (!actual.equals(expected, ignoreCase = true)) {
                Log.e(TAG, "SHA-256 mismatch! Expected: $expected, Got: $actual")
                apkFile.delete()
                _state.value = UpdateState.Error("Ошибка проверки целостности APK")
                return false
            }

            Log.i(TAG, "SHA-256 verified OK")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "SHA-256 verification error: ${e.message}")
            apkFile.delete()
            _state.value = UpdateState.Error("Ошибка проверки: ${e.message}")
            return false
        }
    }

    /**
     * Cancel in-flight download. Deletes partial APK and returns to [UpdateState.Idle].
     * Safe to call when no download is active.
     */
    fun cancelDownload() {
        // The flag is set before the job is cancelled, so the polling loops stop even while
        // blocking I/O ignores coroutine cancellation.
        cancelled = true
        downloadJob?.cancel()
        downloadJob = null
        downloadedApk?.delete()
        downloadedApk = null
        _state.value = UpdateState.Idle
        Log.i(TAG, "Download cancelled by user")
    }

    /**
     * Launch system package installer for the downloaded APK.
     */
    fun installUpdate() {
        val apk = downloadedApk
        // Null before any download has started and after a cancel.
        if (apk == null) {
            _state.value = UpdateState.Error("APK файл не найден")
            return
        }

        try {
            // The authority must match the manifest's FileProvider, and the file's directory must
            // be in its paths; otherwise this throws and is caught below.
            val contentUri: Uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk)

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Install failed: ${e.message}")
            _state.value = UpdateState.Error(context.getString(R.string.install_error, e.message ?: ""))
        }
    }
}
