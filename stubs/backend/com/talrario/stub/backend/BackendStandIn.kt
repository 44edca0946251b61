/*
 * STAND-IN for the TalraRio backend (the app's REST API under /api/v1/, its update check, health
 * feed and connection/probe reports). A small working replacement with in-memory state for runs
 * and tests on this machine (127.0.0.1); the real servers are not reachable here.
 * - accounts: register, log in (a wrong password is refused), refresh tokens, settings, password;
 * - support tickets, notifications and the referral wallet per account; traffic reports per device;
 *   there are no avatars and no referral programme (no payments, so nothing earned or withdrawn);
 * - licence endpoints (under license/ and device/, and promo/redeem) always refuse: there are no licences;
 * - payment endpoints answer unpaid; OAuth sign-in is not offered (plain refusal);
 * - server lists (`servers`, and `vpn/servers` with the account's plan, always free) name VPN
 *   servers on this machine, one per protocol the app can choose, in two countries; the health feed
 *   lists them (no measured figures). Their far side is on 127.0.0.1: this stand-in's own HTTP port
 *   for vless/trojan/cloak/trusttunnel (the engine stand-ins carry every stream there; it answers the
 *   connectivity check `/generate_204` with 204 and the IP lookup), and for ssh_tunnel an SSH server
 *   (Apache MINA SSHD, password auth) that carries every direct-tcpip channel to that same HTTP port,
 *   never to the destination asked for. The credentials are per-start values no stand-in checks,
 *   except the SSH account's; reports are kept;
 * - the update check offers [offeredVersion] when set, with a download on this stand-in and the
 *   SHA-256 of the bytes served there ([updatePackage]); otherwise it knows no newer build;
 * - it holds no signed endpoint config, CDN config or protocol chains (HTTP 404); the geo/IP
 *   lookup answers the caller's address only.
 * Refusals answer HTTP 200 with {success:false, error, code}, the envelope the app's callers read.
 * The app is pointed at it by the system property `talrario.backend` (README).
 * Run: see README ("Backend stand-in").
 */
package com.talrario.stub.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.apache.sshd.client.future.OpenFuture
import org.apache.sshd.common.channel.ChannelFactory
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.util.buffer.Buffer as SshBuffer
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.forward.TcpForwardingFilter
import org.apache.sshd.server.forward.TcpipServerChannel
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

class BackendStandIn : Dispatcher() {

    private class Account(val id: Long, val email: String, var password: String) {
        var name: String? = null
        var phone: String? = null
        var telegram: String? = null
        var theme: String? = null
        var wallet: String? = null
        val notifications = mutableMapOf("email" to true, "push" to true, "telegram" to false)
        val tickets = mutableListOf<Ticket>()
    }

    private class Ticket(val id: Int, val subject: String) {
        var status = "open"
        val messages = mutableListOf<Map<String, Any?>>()
    }

    private val gson = Gson()
    private val server = MockWebServer()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()   // token -> (email, expiresAt ms)
    private val refreshTokens = ConcurrentHashMap<String, String>()             // token -> email
    private val ids = AtomicInteger(0)
    private val secret = UUID.randomUUID().toString()
    private val ssh = SshServer.setUpDefaultServer()

    /** Password of the SSH server's account [SSH_USER]; blank like the one SshTunnelEngine sends. */
    @Volatile var sshPassword = ""

    /** Version the update check offers; null answers with the caller's own version (up to date). */
    @Volatile var offeredVersion: String? = null

    /** Bytes served as the offered version's package; the update check answers their SHA-256. */
    @Volatile var updatePackage: ByteArray = "TalraRio stand-in package".toByteArray()

    /** Connection and probe reports received (route, JSON body), oldest first. */
    val reports = mutableListOf<Pair<String, String>>()

    /** Traffic reports received (device_id, date, bytes_down, bytes_up), oldest first. */
    val traffic = mutableListOf<Map<String, Any?>>()

    /** Starts on 127.0.0.1 ([port] 0 = any free port); answers the base URL, e.g. http://127.0.0.1:41234 */
    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        ssh.host = "127.0.0.1"
        ssh.keyPairProvider = SimpleGeneratorHostKeyProvider()
        ssh.setPasswordAuthenticator { user, password, _ -> user == SSH_USER && password == sshPassword }
        ssh.forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        ssh.channelFactories = listOf(object : ChannelFactory {
            override fun getName() = "direct-tcpip"
            override fun createChannel(session: Session) = object : TcpipServerChannel(TcpForwardingFilter.Type.Direct, null) {
                override fun doInit(buffer: SshBuffer): OpenFuture {
                    buffer.string; buffer.int   // the destination asked for: read, never dialled
                    return super.doInit(ByteArrayBuffer().apply { putString("127.0.0.1"); putInt(server.port.toLong()); putBuffer(buffer) })
                }
            }
        })
        ssh.start()
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() { ssh.stop(true); server.shutdown() }

    /** The VPN servers listed, in the shape the app's CredentialProvider reads. */
    private fun vpnServers(): List<Map<String, Any>> = listOf(
        Triple("vless", server.port, mapOf("uuid" to secret, "transport" to "ws")),
        Triple("trojan", server.port, mapOf("password" to secret)),
        Triple("trusttunnel", server.port, mapOf("ttPassword" to secret)),
        Triple("cloak", server.port, mapOf("cloak_uid" to secret, "cloak_public_key" to secret)),
        Triple("ssh_tunnel", ssh.port, mapOf("username" to SSH_USER, "password" to sshPassword)),
    ).mapIndexed { i, (protocol, port, credentials) ->
        val (country, city) = COUNTRIES[if (i < 3) 0 else 1]
        mapOf("id" to i + 1, "host" to "127.0.0.1", "port" to port, "protocol" to protocol,
            "country" to country, "city" to city, "credentials" to credentials)
    }

    /** Health feed: one entry per country with the protocols served there. */
    private fun healthFeed() = vpnServers().groupBy { it["country"] }.map { (country, list) ->
        mapOf("ip" to "127.0.0.1", "country" to country, "city" to list[0]["city"],
            "protocols" to list.associate { it["protocol"] to mapOf("available" to true) })
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl ?: return fail(404, NOT_FOUND)
        val path = url.encodedPath
        val body: JsonObject = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }
            .getOrDefault(JsonObject())
        if (path == "/files/server-health.json") return json(200, mapOf("servers" to healthFeed()))
        // The connectivity check that arrives through a tunnel.
        if (path == "/generate_204") return MockResponse().setResponseCode(204)
        if (offeredVersion != null && path == "/files/talrario-$offeredVersion.apk")
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(updatePackage))
        // Geo/IP lookup (ip-api's answer shape): the address the connection came in on, the caller's
        // own on loopback; this machine has no country data.
        if (path == "/json/") return json(200, mapOf("status" to "success", "query" to InetAddress.getByName(url.host).hostAddress))
        if (!path.startsWith(API)) return fail(404, NOT_FOUND)
        val route = path.removePrefix(API)
        val method = request.method ?: "GET"
        when {
            route == "auth/register" && method == "POST" -> register(body)
            route == "auth/login" && method == "POST" -> login(body)
            route == "auth/refresh" && method == "POST" -> refresh(body)
            route == "auth/reset-password" && method == "POST" ->
                ok(mapOf("message" to "Если адрес зарегистрирован, письмо отправлено"))
            route.startsWith("auth/oauth") -> fail(501, "OAuth sign-in is not available")
            route.startsWith("license/") || route.startsWith("device/") || route == "promo/redeem" ->
                fail(404, "License not found")
            route == "payments/history" -> ok(mapOf("payments" to emptyList<Any>()))
            route.startsWith("payments/") -> fail(402, "Payment not completed")
            route == "plans" -> ok(mapOf("plans" to emptyList<Any>()))
            route == "servers" -> ok(mapOf("servers" to vpnServers()))
            route == "updates/check" -> ok(update(url.queryParameter("version")))
            route in REPORT_ROUTES && method == "POST" -> { reports += route to body.toString(); ok(mapOf("message" to "OK")) }
            route == "stats/traffic" && method == "POST" -> {
                traffic += mapOf("device_id" to body.str("device_id"), "date" to body.str("date"),
                    "bytes_down" to body.get("bytes_down")?.asLong, "bytes_up" to body.get("bytes_up")?.asLong)
                ok(mapOf("date" to body.str("date")))
            }
            else -> account(request)?.let { authed(it, route, method, body) } ?: fail(401, "Unauthorized")
        }
    }

    private fun authed(a: Account, route: String, method: String, body: JsonObject): MockResponse = when {
        route == "settings" -> ok(settings(a))
        route == "settings/profile" -> {
            body.str("name")?.let { a.name = it }
            body.str("phone")?.let { a.phone = it }
            body.str("telegram_username")?.let { a.telegram = it }
            body.str("theme")?.let { a.theme = it }
            ok(mapOf("message" to "Профиль обновлён"))
        }
        route == "settings/password" -> when {
            body.str("current_password") != a.password -> fail(422, "Current password is wrong")
            body.str("new_password").isNullOrEmpty() || body.str("new_password") != body.str("new_password_confirmation") ->
                fail(422, "Passwords do not match")
            else -> { a.password = body.str("new_password")!!; ok(mapOf("message" to "Пароль изменён")) }
        }
        route == "settings/notifications" -> {
            body.bool("email_notifications")?.let { a.notifications["email"] = it }
            body.bool("push_notifications")?.let { a.notifications["push"] = it }
            body.bool("telegram_notifications")?.let { a.notifications["telegram"] = it }
            ok(mapOf("message" to "Сохранено"))
        }
        route == "referral/wallet" -> { a.wallet = body.str("wallet_address"); ok(mapOf("message" to "Кошелёк сохранён")) }
        route == "referral/stats" -> ok(mapOf("referrals" to emptyList<Any>()))
        route == "referral/withdraw" -> fail(422, "Nothing to withdraw")
        route == "referral/info" -> fail(404, "Referral program is not available")
        route == "avatar/list" -> ok(mapOf("avatars" to emptyList<Any>(), "current" to null))
        route == "avatar/select" -> fail(404, "Avatar not found")
        route == "vpn/servers" -> ok(mapOf("servers" to vpnServers(), "plan" to "free"))
        route == "notifications" -> ok(mapOf("notifications" to emptyList<Any>()))
        route == "notifications/count" -> ok(mapOf("count" to 0))
        route.startsWith("notifications/") -> ok(mapOf("message" to "OK"))
        route == "support/tickets" && method == "GET" ->
            ok(mapOf("tickets" to a.tickets.map { mapOf("id" to it.id, "subject" to it.subject, "status" to it.status) }))
        route == "support/tickets" && method == "POST" -> {
            val t = Ticket(ids.incrementAndGet(), body.str("subject").orEmpty())
            t.messages += message(body.str("message").orEmpty())
            a.tickets += t
            ok(mapOf("id" to t.id))
        }
        route.startsWith("support/tickets/") -> {
            val parts = route.removePrefix("support/tickets/").split('/')
            val t = a.tickets.firstOrNull { it.id.toString() == parts[0] }
            when {
                t == null -> fail(404, "Ticket not found")
                parts.size == 1 -> ok(mapOf("id" to t.id, "subject" to t.subject, "status" to t.status, "messages" to t.messages))
                parts[1] == "reply" -> { val m = message(body.str("message").orEmpty()); t.messages += m; ok(m) }
                parts[1] == "close" -> { t.status = "closed"; ok(mapOf("message" to "Закрыто")) }
                else -> fail(404, NOT_FOUND)
            }
        }
        else -> fail(404, NOT_FOUND)
    }

    private fun register(body: JsonObject): MockResponse {
        val email = body.str("email")?.trim()?.lowercase()
        val password = body.str("password")
        return when {
            email.isNullOrEmpty() || password.isNullOrEmpty() -> fail(422, "Email and password are required")
            password != body.str("password_confirmation") -> fail(422, "Passwords do not match")
            accounts.containsKey(email) -> fail(409, "Email already registered")
            else -> {
                accounts[email] = Account(ids.incrementAndGet().toLong(), email, password)
                ok(tokensFor(accounts.getValue(email), withUser = true))
            }
        }
    }

    private fun login(body: JsonObject): MockResponse {
        val a = accounts[body.str("email")?.trim()?.lowercase()]
        return if (a == null || a.password != body.str("password")) fail(401, "Invalid email or password")
        else ok(tokensFor(a, withUser = true))
    }

    private fun refresh(body: JsonObject): MockResponse {
        val email = refreshTokens.remove(body.str("refresh_token").orEmpty())
            ?: return fail(401, "Invalid refresh token")
        return ok(tokensFor(accounts.getValue(email), withUser = false))
    }

    private fun tokensFor(a: Account, withUser: Boolean): Map<String, Any?> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = a.email to System.currentTimeMillis() + TOKEN_TTL_SEC * 1000
        refreshTokens[refresh] = a.email
        val tokens = mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to TOKEN_TTL_SEC)
        return if (!withUser) tokens else tokens + ("user" to mapOf(
            "id" to a.id, "email" to a.email, "username" to (a.name ?: a.email.substringBefore('@')), "avatar_url" to null))
    }

    private fun account(request: RecordedRequest): Account? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val (email, expiresAt) = accessTokens[token] ?: return null
        return if (System.currentTimeMillis() < expiresAt) accounts[email] else null
    }

    private fun settings(a: Account) = mapOf(
        "name" to a.name, "email" to a.email, "phone" to a.phone, "telegram" to a.telegram,
        "notifications" to a.notifications, "settings" to mapOf("preferred_theme" to a.theme),
    )

    private fun update(version: String?) = offeredVersion.let { offered -> mapOf(
        "version" to (offered ?: version), "min_supported_version" to null, "version_code" to 0,
        "download_url" to if (offered == null) "" else "http://127.0.0.1:${server.port}/files/talrario-$offered.apk",
        "changelog" to null,
        "sha256" to offered?.let { MessageDigest.getInstance("SHA-256").digest(updatePackage).joinToString("") { "%02x".format(it) } },
    ) }

    private fun message(text: String) = mapOf(
        "id" to ids.incrementAndGet(), "message" to text, "is_admin" to false,
        "created_at" to java.time.Instant.now().toString(),
    )

    private fun ok(data: Any?) = json(200, mapOf("success" to true, "data" to data))

    /** Refusals travel in the envelope (the app reads its code) with HTTP 200; unknown paths get HTTP 404. */
    private fun fail(code: Int, error: String) =
        json(if (error == NOT_FOUND) 404 else 200, mapOf("success" to false, "error" to error, "code" to code))

    private fun json(code: Int, payload: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(payload))

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean

    companion object {
        private const val API = "/api/v1/"
        private const val NOT_FOUND = "Not found"
        private val REPORT_ROUTES = setOf("health/crowdsourced-report", "health/report", "probe/report", "health/connectivity-probe")
        private const val TOKEN_TTL_SEC = 3600L
        const val SSH_USER = "vpntunnel"
        private val COUNTRIES = listOf("Germany" to "Berlin", "Netherlands" to "Amsterdam")

        /** `main [port] [offered version]`: serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = BackendStandIn().apply { offeredVersion = args.getOrNull(1) }
            val base = standIn.start(args.firstOrNull()?.toInt() ?: 8080)
            println("Backend stand-in on $base (run the app with -Dtalrario.backend=$base)")
            Thread.currentThread().join()
        }
    }
}
