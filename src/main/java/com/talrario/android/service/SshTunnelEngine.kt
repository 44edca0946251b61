/*
 * Runs an SSH client session through JSch and exposes it as a local SOCKS5 proxy on port 10808.
 * Each accepted client gets the SOCKS5 handshake and a direct-tcpip channel on the current
 * session, then bytes are copied in both directions until either side closes. connect() and
 * silentReconnect() share the session, the running flag, the server socket, the worker pool and
 * the set of active client sockets with disconnect(). connect() always tears down first and sets
 * running before starting the accept loop, because the loop exits as soon as running is false.
 */
package com.talrario.android.service

import android.util.Log
import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.util.FileLogger
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SSH tunnel engine with a SOCKS5 server on port 10808.
 *
 * Protocol flow:
 * 1. Client connects to the local SOCKS5 proxy
 * 2. Greeting: [5, nmethods, methods...] → method selection reply
 * 3. CONNECT: [5, 1, rsv, atyp, addr..., port] → reply
 * 4. SSH opens direct-tcpip channel to target
 * 5. Bidirectional relay
 */
@Singleton
class SshTunnelEngine @Inject constructor() {

    /**
     * Written by connect() before the SSH handshake, so a failed attempt is still remembered.
     * disconnect() never clears it. silentReconnect() returns false only while it is still null.
     */
    @Volatile
    private var lastConfig: VpnConfig? = null

    companion object {
        private const val TAG = "SshTunnelEngine"
        /**
         * Used both as the socket read timeout and as the handshake timeout, in milliseconds.
         */
        private const val CONNECT_TIMEOUT_MS = 15000
        /**
         * Converted to whole seconds for JSch: 5000 / 1000 = 5 s. With serverAliveCountMax = 2,
         * JSch drops the session after two unanswered keepalives, roughly 10 s.
         */
        private const val KEEPALIVE_INTERVAL_MS = 5000 // 5 sec — fast dead session detection

        const val SOCKS5_PORT = 10808
        /**
         * Each relayed client allocates two such buffers, one per direction, so 64 KiB per
         * connection.
         */
        private const val BUFFER_SIZE = 32768
        private const val SSH_PASSWORD = ""

        // Logs go both to logcat and to the file log
        private fun logI(msg: String) {
            Log.i(TAG, msg)
            FileLogger.i(TAG, msg)
        }

        private fun logW(msg: String) {
            Log.w(TAG, msg)
            FileLogger.w(TAG, msg)
        }

        private fun logE(msg: String, e: Throwable? = null) {
            Log.e(TAG, msg, e)
            // The file log gets only the exception message; the stack trace goes to logcat alone.
            FileLogger.e(TAG, if (e != null) "$msg: ${e.message}" else msg)
        }

        private fun logD(msg: String) {
            Log.d(TAG, msg)
            FileLogger.i(TAG, msg)  // debug messages go to the file log at info level
        }

        /**
         * Expects the 16 raw bytes of a SOCKS5 IPv6 address and returns InetAddress's textual form
         * of it.
         */
        internal fun formatIpv6(addr: ByteArray): String = InetAddress.getByAddress(addr).hostAddress
    }

    /**
     * Read by the accept loop for every new client and by isConnected(). Replaced by connect() and
     * silentReconnect(); cleared by disconnect().
     */
    private var session: Session? = null
    /**
     * Gates the accept loop. It is set true only after an SSH session has connected.
     */
    private val running = AtomicBoolean(false)
    private var socksServer: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var executor: ExecutorService? = null

    /** Sockets of active SOCKS5 client connections — closed in [disconnect]
     *  so blocked relay loops in handleSocksClient exit immediately. */
    private val activeClients: MutableSet<Socket> = Collections.synchronizedSet(HashSet<Socket>())

    /**
     * Never throws to the caller: any exception is logged, partial state is torn down by
     * disconnect(), and the exception is returned in Result.failure.
     */
    suspend fun connect(config: VpnConfig): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val user = config.sshUsername ?: "vpntunnel"
            logI("Connecting to $user@${config.serverHost}:${config.serverPort}")

            // Clean up any existing session
            disconnect()

            lastConfig = config

            val jsch = JSch()

            // A key that fails to parse is only logged, and the session then proceeds with the
            // password settings below.
            if (!config.sshPrivateKey.isNullOrBlank()) {
                try {
                    val keyBytes = config.sshPrivateKey.toByteArray(Charsets.UTF_8)
                    // Registers the key text as a private key under a fixed name, with no public
                    // key and no passphrase.
                    jsch.addIdentity("vpntunnel", keyBytes, null, null)
                    logD("Private key loaded")
                } catch (e: Exception) {
                    logW("Key load failed, using password: ${e.message}")
                }
            }

            val jschSession = jsch.getSession(user, config.serverHost, config.serverPort)
            jschSession.setPassword(SSH_PASSWORD)
            jschSession.setConfig("StrictHostKeyChecking", "")
            jschSession.setConfig("PreferredAuthentications", "publickey,password")
            jschSession.serverAliveInterval = KEEPALIVE_INTERVAL_MS / 1000
            jschSession.serverAliveCountMax = 2 // 2 missed keepalives -> dead session detected by JSch
            jschSession.timeout = CONNECT_TIMEOUT_MS

            // Answers JSch's interactive prompts without user input: yes/no questions and password
            // prompts are always accepted, and passphrase prompts are always declined.
            jschSession.setUserInfo(object : UserInfo {
                override fun getPassword(): String = SSH_PASSWORD
                override fun getPassphrase(): String? = null
                override fun promptPassword(message: String): Boolean {
                    logD("JSch promptPassword: $message")
                    return true
                }
                override fun promptPassphrase(message: String): Boolean = false
                override fun promptYesNo(message: String): Boolean {
                    logD("JSch promptYesNo: $message")
                    return true
                }
                override fun showMessage(message: String) {
                    logD("$message")
                }
            })

            // Blocks until authentication completes or CONNECT_TIMEOUT_MS expires, throwing
            // JSchException on failure.
            jschSession.connect(CONNECT_TIMEOUT_MS)
            logI("SSH session connected to ${config.serverHost}:${config.serverPort} (auth=${if (jschSession.userInfo != null) "" else null})")

            // The session is published only after connect succeeds. running must be true before
            // startSocksServer(), or the accept loop would exit immediately.
            this@SshTunnelEngine.session = jschSession
            running.set(true)

            // Start SOCKS5 proxy server
            startSocksServer()

            logI("SSH tunnel ready: SOCKS5 on 127.0.0.1:$SOCKS5_PORT → ${config.serverHost}")
            Result.success(Unit)
        } catch (e: Exception) {
            logE("SSH connect failed: ${e.message}", e)
            disconnect()
            Result.failure(e)
        }
    }

    /**
     * Binding throws if the port is still held, and connect() turns that into a failure result.
     * The backlog is 50 pending connections.
     */
    private fun startSocksServer() {
        val server = ServerSocket(SOCKS5_PORT, 50, InetAddress.getByName(""))
        socksServer = server

        // Bounded worker pool with a synchronous queue; connections beyond
        // the pool limit are rejected and closed.
        val exec = ThreadPoolExecutor(
            /* corePoolSize   = */ 4,
            /* maxPoolSize    = */ 100,
            /* keepAliveTime  = */ 60L, TimeUnit.SECONDS,
            /* workQueue      = */ SynchronousQueue(),
        )
        executor = exec

        val thread = Thread {
            logI("SOCKS5 server listening on 127.0.0.1:$SOCKS5_PORT")
            // accept() blocks. disconnect() closing the server socket makes it throw an
            // IOException, and the loop condition then ends the thread.
            while (running.get() && !server.isClosed) {
                try {
                    val client = server.accept()
                    // The session is read fresh for each client, so clients accepted after
                    // silentReconnect() use the new session. Handlers already running keep the
                    // session they were given.
                    val sess = session
                    if (sess != null && sess.isConnected) {
                        try {
                            exec.submit { handleSocksClient(client, sess) }
                        } catch (rejected: RejectedExecutionException) {
                            // Worker pool saturated — drop the connection
                            // rather than blocking the accept loop
                            logW("SOCKS5 accept: pool saturated, refusing connection")
                            try { client.close() } catch (_: Exception) {}
                        }
                    } else {
                        logW("SOCKS5 accept: no live SSH session — refusing connection")
                        try { client.close() } catch (_: Exception) {}
                    }
                } catch (_: IOException) {
                    // Expected on shutdown
                }
            }
            logI("SOCKS5 accept loop exited")
        }
        // Daemon, so this thread never keeps the process alive on its own.
        thread.isDaemon = true
        acceptThread = thread
        thread.start()
    }

    /**
     * Runs on a pool thread for the whole life of one client. It returns only after both relay
     * directions have ended.
     */
    private fun handleSocksClient(client: Socket, sess: Session) {
        // Register so SshTunnelEngine.disconnect() can close us mid-relay.
        activeClients.add(client)
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()

            // === SOCKS5 Greeting ===
            val ver1 = input.read()
            if (ver1 != 5) { client.close(); return }

            val nmethods = input.readUnsignedByte()
            if (nmethods == 0) { client.close(); return }
            // The offered methods are read only to consume them. The reply always selects method
            // 0x00 (no authentication) whatever was offered.
            val _methods = ByteArray(nmethods)
            input.readFully(_methods)

            // Method selection reply
            output.write(byteArrayOf(0x05, 0x00))
            output.flush()

            // === SOCKS5 Request ===
            val ver2 = input.read()
            val cmd = input.read()
            input.read() // RSV

            if (ver2 != 5 || cmd != 1) {
                // Only support CONNECT (cmd=1)
                // Reply: failure
                output.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                output.flush()
                client.close(); return
            }

            // Parse destination address
            val atyp = input.read()
            val destHost: String = when (atyp) {
                0x01 -> { // IPv4
                    val addr = ByteArray(4)
                    input.readFully(addr)
                    addr.joinToString(".") { (it.toInt() and 0xFF).toString() }
                }
                0x03 -> { // Domain name
                    // The length is one unsigned byte, 1–255. Zero is rejected before allocating.
                    val len = input.readUnsignedByte()
                    if (len == 0) { client.close(); return }
                    val domain = ByteArray(len)
                    input.readFully(domain)
                    String(domain, Charsets.US_ASCII)
                }
                0x04 -> { // IPv6
                    val addr6 = ByteArray(16)
                    input.readFully(addr6)
                    formatIpv6(addr6)
                }
                else -> { client.close(); return }
            }

            // Big-endian: bytes 0x01 0xBB give 443.
            val destPort = input.readUnsignedShort()

            // === Open SSH direct-tcpip channel ===
            val channel = sess.openChannel("direct-tcpip") as ChannelDirectTCPIP
            channel.setHost(destHost)
            channel.setPort(destPort)

            try {
                // 10 second limit for the remote side to open the target connection.
                channel.connect(10000)
            } catch (e: Exception) {
                // SOCKS5 reply: failure
                logW("direct-tcpip connect FAILED to $destHost:$destPort: ${e.javaClass.simpleName}: ${e.message}")
                // Reply 0x01 (general failure) in the same 10-byte form.
                output.write(byteArrayOf(0x05, 0x01, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                output.flush()
                client.close()
                return
            }

            logD("${destHost}:${destPort}")

            // SOCKS5 reply: success
            val sshIn = channel.getInputStream()
            val sshOut = channel.getOutputStream()

            // Success is sent only after the channel is connected, so client data is read only
            // once the channel is open. The bound address and port are zeros.
            output.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            output.flush()

            // Bidirectional relay: SSH_OUT -> SOCKS_OUT, SOCKS_IN -> SSH_IN
            val t = Thread {
                try {
                    val buf = ByteArray(BUFFER_SIZE)
                    var n: Int
                    while (sshIn.read(buf).also { n = it } >= 0) {
                        output.write(buf, 0, n)
                        output.flush()
                    }
                } catch (_: Exception) { }
                finally {
                    try { sshIn.close() } catch (_: Exception) {}
                    try { channel.disconnect() } catch (_: Exception) {}
                    try { client.close() } catch (_: Exception) {}
                }
            }
            t.isDaemon = true
            t.start()

            try {
                val buf = ByteArray(BUFFER_SIZE)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    sshOut.write(buf, 0, n)
                    sshOut.flush()
                }
            } catch (_: Exception) { }
            finally {
                try { sshOut.close() } catch (_: Exception) {}
                try { channel.disconnect() } catch (_: Exception) {}
                try { client.close() } catch (_: Exception) {}
            }

            // Keeps the pool thread until the reverse direction ends, so activeClients removal
            // happens only after both copies stop.
            t.join()

        } catch (e: Exception) {
            // Reached for truncated handshakes (EOFException from readFully) and failed channel
            // opens.
            logD("SOCKS5 client error: ${e.message}")
            try { client.close() } catch (_: Exception) {}
        } finally {
            // Unregister from active set so disconnect() doesn't double-close.
            activeClients.remove(client)
        }
    }

    /**
     * Can be called at any time and more than once: every step null-checks and swallows
     * exceptions. When nothing is open, it only logs.
     */
    fun disconnect() {
        running.set(false)
        try { socksServer?.close() } catch (_: Exception) {}
        socksServer = null

        // Force-close all in-flight SOCKS5 client sockets so blocked
        // input.read() / output.write() in the relay loops throw and let
        // their threads exit.
        val snapshot = synchronized(activeClients) {
            activeClients.toList()
        }
        for (s in snapshot) {
            try { s.close() } catch (_: Exception) {}
        }
        // Handlers removing themselves afterwards find nothing, which is harmless.
        activeClients.clear()
        if (snapshot.isNotEmpty()) {
            logI("Closed ${snapshot.size} active SOCKS5 client socket(s)")
        }

        // shutdownNow interrupts the workers, but blocking socket I/O does not react to
        // interrupts. That is why the sockets are closed before this.
        try { executor?.shutdownNow() } catch (_: Exception) {}
        executor = null

        try { acceptThread?.interrupt() } catch (_: Exception) {}
        acceptThread = null

        // Closed last, so relays stopped above never write to a half-closed session.
        try { session?.disconnect() } catch (_: Exception) {}
        session = null

        logI("SSH tunnel disconnected")
    }

    /**
     * Replaces only the SSH session and keeps existing client sockets open. Returns false if
     * connect() never ran or any step throws.
     */
    suspend fun silentReconnect(): Boolean = withContext(Dispatchers.IO) {
        val config = lastConfig
        if (config == null) return@withContext false

        val user = config.sshUsername ?: "vpntunnel"
        logI("Silent reconnect to $user@${config.serverHost}:${config.serverPort}...")

        try {
            // Channels on the old session end with it, so the relays using them finish and close
            // their clients.
            try { session?.disconnect() } catch (_: Exception) {}
            session = null

            val jsch = JSch()

            if (!config.sshPrivateKey.isNullOrBlank()) {
                try {
                    val keyBytes = config.sshPrivateKey.toByteArray(Charsets.UTF_8)
                    jsch.addIdentity("vpntunnel", keyBytes, null, null)
                } catch (_: Exception) {}
            }

            val newSession = jsch.getSession(user, config.serverHost, config.serverPort)
            newSession.setPassword(SSH_PASSWORD)
            newSession.setConfig("StrictHostKeyChecking", "")
            newSession.setConfig("PreferredAuthentications", "publickey,password")
            newSession.serverAliveInterval = KEEPALIVE_INTERVAL_MS / 1000
            newSession.serverAliveCountMax = 2

            newSession.timeout = CONNECT_TIMEOUT_MS

            newSession.connect(CONNECT_TIMEOUT_MS)
            session = newSession
            // Set again because a prior disconnect() may have cleared it. A restarted accept loop
            // needs it to be true.
            running.set(true)

            // Restart the SOCKS5 server if its accept loop is gone or its
            // socket is closed; startSocksServer() also creates a fresh
            // worker pool.
            val thread = acceptThread
            // The loop thread can die while the socket is still open, or the socket can close
            // under a live thread. Either case triggers a restart.
            val acceptDead = thread == null || !thread.isAlive
            val server = socksServer
            val serverDead = server == null || server.isClosed
            if (acceptDead || serverDead) {
                logW("Silent reconnect: SOCKS5 server not listening (loopDead=$acceptDead, serverDead=$serverDead) — restarting it")
                // Releases the port before startSocksServer() binds it again.
                try { socksServer?.close() } catch (_: Exception) {}
                startSocksServer()
            }

            logI("Silent reconnect OK - SSH session restored")
            true
        } catch (e: Exception) {
            logE("Silent reconnect FAILED: ${e.message}")
            false
        }
    }

    /**
     * True only while the engine is running and JSch still reports the session as connected, which
     * turns false after keepalive failure.
     */
    fun isConnected(): Boolean = running.get() && session?.isConnected == true

    /** Tears down the tunnel. */
    fun forceDisconnected() { disconnect() }
}
