/*
 * Runs a Unix-domain socket server that lets another process hand over a socket file descriptor,
 * so this app can exclude that socket from the VPN tunnel with VpnService.protect. start binds the
 * path and launches a coroutine that accepts clients, handling each one in a child coroutine. stop
 * cancels the scope, closes the server socket and deletes the path. Each client sends one byte
 * carrying the descriptors and gets one byte back: 1 if descriptors arrived, 0 if none did.
 */
package com.talrario.android.service

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Local socket server that receives file descriptors via SCM_RIGHTS
 * and protects the first received fd with VpnService.protect().
 */
class FdProtectServer(
    private val vpnService: VpnService,
    private val socketPath: String,
) {
    /**
     * SupervisorJob keeps a failing client coroutine from cancelling the accept loop or other
     * clients, and stop cancels all of them at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serverSocket: LocalServerSocket? = null

    fun start() {
        // Clean up stale socket from previous run
        runCatching { File(socketPath).delete() }
        // Closing an earlier server lets start be called again without leaking the old socket; the
        // old accept loop then gets an exception and ends.
        runCatching { serverSocket?.close() }
        serverSocket = null

        try {
            val ls = LocalSocket()
            // FILESYSTEM namespace makes the path a real file, so a file left from an earlier run
            // would make bind fail; that is why it is deleted above.
            ls.bind(LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM))
            val serverFd = ls.fileDescriptor

            // LocalServerSocket from existing file descriptor
            serverSocket = LocalServerSocket(serverFd)

            Log.i(TAG, "FD protect server listening on: $socketPath")
            scope.launch {
                while (isActive) {
                    try {
                        // accept blocks until a client connects and throws once stop closes the
                        // socket, which ends the loop.
                        val client = serverSocket?.accept() ?: break
                        launch { handleClient(client) }
                    } catch (e: Exception) {
                        // After stop, isActive is false, so the expected accept error is not
                        // logged.
                        if (isActive) Log.w(TAG, "Accept error: ${e.message}")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start FD protect server: ${e.message}")
        }
    }

    private fun handleClient(client: LocalSocket) {
        try {
            // Receive SCM_RIGHTS file descriptors; they arrive with the data byte, so it is read first
            client.inputStream.read()
            val fds: Array<FileDescriptor>? = client.ancillaryFileDescriptors
            Log.i(TAG, "handleClient: received ${fds?.size ?: 0} file descriptors")
            if (fds != null && fds.isNotEmpty()) {
                // Only the first descriptor is protected; any extra ones are just closed below.
                val fd = fds[0]
                // Extract raw fd int via reflection
                val rawFd = try {
                    // If neither the "descriptor" nor the "fd" field can be read, rawFd becomes -1
                    // and protect is skipped.
                    val f = FileDescriptor::class.java.getDeclaredField("descriptor")
                    f.isAccessible = true
                    f.getInt(fd)
                } catch (_: Exception) {
                    try {
                        val f = FileDescriptor::class.java.getDeclaredField("fd")
                        f.isAccessible = true
                        f.getInt(fd)
                    } catch (e2: Exception) {
                        Log.e(TAG, "Cannot get fd int: ${e2.message}")
                        -1
                    }
                }
                if (rawFd > 0) {
                    val result = vpnService.protect(rawFd)
                    Log.d(TAG, "protect(fd=$rawFd) = $result")
                }
                // Close received fds (we protected, not needed anymore)
                fds.forEach { f -> runCatching {
                    // The received descriptors are this process's own copies, so closing them
                    // leaves the sender's socket open.
                    val m = FileDescriptor::class.java.getDeclaredMethod("close")
                    m.isAccessible = true
                    m.invoke(f)
                } }
                // Send ACK
                client.outputStream.write(1)
            } else {
                Log.w(TAG, "No ancillary fds received")
                client.outputStream.write(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleClient error: ${e.message}")
        } finally {
            // One exchange per connection, so a client must reconnect for each descriptor.
            runCatching { client.close() }
        }
    }

    fun stop() {
        // Cancelling first makes isActive false, so the accept error caused by the close below is
        // not logged.
        scope.cancel()
        runCatching { serverSocket?.close() }
        runCatching { File(socketPath).delete() }
        serverSocket = null
        Log.i(TAG, "FD protect server stopped")
    }

    companion object {
        private const val TAG = "FdProtectServer"

        /** Path of the protect socket inside [filesDir]. */
        fun socketPath(filesDir: File): String =
            File(filesDir, "hysteria2_protect.sock").absolutePath
    }
}
