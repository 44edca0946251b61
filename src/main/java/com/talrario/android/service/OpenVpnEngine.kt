package com.talrario.android.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * OpenVPN protocol engine.
 * Launches external OpenVPN Connect app with the .ovpn config.
 *
 * Flow: connect() writes .ovpn to internal storage, launches ACTION_VIEW
 * intent. User confirms in OpenVPN app. Sets Connected state once the app is launched.
 */
@Singleton
class OpenVpnEngine @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    companion object {
        private const val TAG = "OpenVpnEngine"
        // OpenVPN-compatible apps, tried in this order
        private val OPENVPN_PACKAGES = listOf(
            "net.openvpn.openvpn",
            "de.blinkt.openvpn",
            "com.tunnelbear.android",
        )
    }

    /**
     * Connecting is set before the switch to IO so observers see it at once. Connected below only
     * means another app was started, not that a tunnel is up.
     */
    suspend fun connect(config: VpnConfig): Result<Unit> {
        _state.value = VpnState.Connecting

        return withContext(Dispatchers.IO) {
            try {
                val ovpnFile = writeOvpnConfig(config)
                Log.i(TAG, "OpenVPN config written to ${ovpnFile.absolutePath}")

                val launched = launchOpenVpnApp(ovpnFile)

                if (launched) {
                    _state.value = VpnState.Connected(
                        protocol = VpnProtocol.CLOAK_OPENVPN,
                        serverName = config.serverName,
                    )
                    Log.i(TAG, "OpenVPN app launched for ${config.serverHost}")
                    Result.success(Unit)
                } else {
                    _state.value = VpnState.Error(
                        reason = VpnFailReason.UNKNOWN,
                        detail = "OpenVPN app not found. Install OpenVPN Connect from Play Store.",
                    )
                    Log.e(TAG, "No OpenVPN app found on device")
                    Result.failure(Exception("OpenVPN app not installed"))
                }
            } catch (e: Exception) {
                _state.value = VpnState.Error(
                    reason = VpnFailReason.UNKNOWN,
                    detail = e.message ?: "Unknown error",
                )
                Log.e(TAG, "OpenVPN connect failed: ${e.message}")
                Result.failure(e)
            }
        }
    }

    suspend fun disconnect(): Result<Unit> {
        // OpenVPN Connect manages its own connection; we can't disconnect from another app.
        // The user must disconnect in the OpenVPN Connect UI.
        // We set state to Disconnected optimistically here.
        _state.value = VpnState.Disconnected
        Log.i(TAG, "OpenVPN state reset to disconnected (user must disconnect in OpenVPN app)")
        return Result.success(Unit)
    }

    /**
     * Sets the state with no log and no Result, for callers that learn of the disconnect from
     * elsewhere.
     */
    fun forceDisconnected() {
        _state.value = VpnState.Disconnected
    }

    /**
     * Check if any supported OpenVPN app is installed.
     */
    fun isOpenVpnAppInstalled(): Boolean {
        val pm = context.packageManager
        return OPENVPN_PACKAGES.any { pkg ->
            try {
                // This throws when the package is absent. Any exception counts as not installed.
                pm.getPackageInfo(pkg, 0)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Write .ovpn config file to app internal storage.
     */
    private fun writeOvpnConfig(config: VpnConfig): File {
        // The file name is fixed, so each connect overwrites the profile written by the previous
        // one.
        val file = File(context.filesDir, "openrus.ovpn")
        val content = buildString {
            appendLine("client")
            appendLine("dev tun")
            appendLine("proto udp")
            appendLine("remote ${config.serverHost} ${config.serverPort}")
            appendLine("resolv-retry infinite")
            appendLine("nobind")
            appendLine("persist-key")
            appendLine("persist-tun")
            appendLine("remote-cert-tls server")
            appendLine("cipher AES-256-GCM")
            appendLine("verb 3")
            // Blank lines separate the inline blocks. A null part leaves just an empty line and
            // the profile carries no block for it.
            appendLine("")

            // Inline CA certificate
            if (config.ovpnCa != null) {
                // Each part is appended verbatim, so it must already hold its own enclosing tags.
                appendLine(config.ovpnCa)
            }
            appendLine("")

            // Inline client certificate
            if (config.ovpnCert != null) {
                appendLine(config.ovpnCert)
            }
            appendLine("")

            // Inline private key
            if (config.ovpnKey != null) {
                appendLine(config.ovpnKey)
            }
            appendLine("")

            // Inline TLS-auth
            if (config.ovpnTlsAuth != null) {
                appendLine(config.ovpnTlsAuth)
            }
        }

        file.writeText(content)
        return file
    }

    /**
     * Launch OpenVPN app via ACTION_VIEW intent with the .ovpn file.
     * Uses FileProvider URI for Android 7.0+ compatibility.
     * Tries several intents in turn until one can be started.
     */
    private fun launchOpenVpnApp(ovpnFile: File): Boolean {
        val pm = context.packageManager

        // Get content URI via FileProvider (required on Android 7.0+)
        val uri: Uri = try {
            // The authority must match a FileProvider declared for this package, or this call
            // throws and the file URI is used instead.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                ovpnFile,
            )
        } catch (e: Exception) {
            Log.e(TAG, "FileProvider failed: ${e.message}, falling back to file URI")
            Uri.fromFile(ovpnFile)
        }

        // Method 1: Try specific known OpenVPN packages first
        for (pkg in OPENVPN_PACKAGES) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/x-openvpn-profile")
                    setPackage(pkg)
                    // NEW_TASK is required because an application context, not an activity, starts
                    // the activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Without the read grant, the receiving app cannot open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(intent)
                Log.i(TAG, "Launched OpenVPN app: $pkg")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "Package $pkg not available: ${e.message}")
            }
        }

        // Method 2: Generic .ovpn MIME type handler (any OpenVPN-compatible app)
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/x-openvpn-profile")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            Log.i(TAG, "Launched generic .ovpn handler")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Generic .ovpn handler failed: ${e.message}")
        }

        // Method 3: Try with application/octet-stream MIME
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/octet-stream")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            Log.i(TAG, "Launched with octet-stream MIME")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "All launch attempts failed: ${e.message}")
            return false
        }
    }
}
