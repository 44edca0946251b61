package com.talrario.android.data.api

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure, Android/network-free logic for the signed endpoint config:
 * Ed25519 over `"talrario-endpoints-v1:" || sha256_hex(canonical body)`,
 * schema validation, version pinning and failover ordering.
 */
object EndpointsCore {

    const val MESSAGE_PREFIX = "talrario-endpoints-v1:"

    // Ed25519 public key for the signed endpoints feed.
    const val ENDPOINTS_PUBLIC_KEY_HEX: String =
        "5d281b667afc7b40fbb37310c4e18b610883be509465a43ad7a7c5aa353cd75b"

    /** A single failover endpoint candidate. */
    data class Endpoint(
        val host: String,
        val ip: String?,
        val weight: Int,
    ) {
        /**
         * The key combines host and ip so the same host at different addresses is penalised or
         * remembered separately.
         */
        val key: String get() = "$host|${ip ?: ""}"
    }

    /** Parsed + validated endpoint configuration. */
    data class Config(
        val version: Long,
        val keyId: String,
        val generatedAt: String?,
        val signature: String?,
        val apiBases: List<Endpoint>,
        val siteOrigins: List<Endpoint>,
        val healthFeeds: List<Endpoint>,
        val updateUrls: List<Endpoint>,
        val bridges: List<Endpoint>,
        val apkDownloads: List<Endpoint>,
        val exeDownloads: List<Endpoint>,
        val minSupportedWindows: String,
        val minSupportedAndroid: String,
        val minSupportedLinux: String,
        val raw: JSONObject,
    )

    // ---- canonical JSON ----

    private fun sortDeep(value: Any?): Any? = when (value) {
        is JSONObject -> {
            val out = JSONObject()
            // Keys are sorted by String natural order (UTF-16 code units), which matches
            // code-point order only for BMP keys.
            val keys = value.keys().asSequence().toList().sorted()
            for (k in keys) out.put(k, sortDeep(value.get(k)))
            out
        }
        is JSONArray -> {
            val out = JSONArray()
            for (i in 0 until value.length()) out.put(sortDeep(value.get(i)))
            out
        }
        else -> value
    }

    // Quotes and escapes a string in the style of Python json.dumps(ensure_ascii=True):
    // control characters and everything from 0x7F up become \uXXXX.
    internal fun escapePy(s: String): String {
        val sb = StringBuilder(s.length + 8)
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (ch < ' ' || ch.code >= 0x7F) sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    private fun emit(value: Any?, sb: StringBuilder) {
        when (value) {
            is JSONObject -> {
                sb.append('{')
                val keys = value.keys().asSequence().toList().sorted()
                for ((i, k) in keys.withIndex()) {
                    if (i > 0) sb.append(',')
                    sb.append(escapePy(k)).append(':')
                    emit(value.get(k), sb)
                }
                sb.append('}')
            }
            is JSONArray -> {
                sb.append('[')
                for (i in 0 until value.length()) {
                    if (i > 0) sb.append(',')
                    emit(value.get(i), sb)
                }
                sb.append(']')
            }
            is String -> sb.append(escapePy(value))
            is Boolean -> sb.append(if (value) "true" else "false")
            is Number -> sb.append(value.toString())
            null, JSONObject.NULL -> sb.append("null")
            else -> sb.append(escapePy(value.toString()))
        }
    }

    /** Deterministic canonical form: sorted keys, no whitespace,
     *  ensure_ascii-style escaping. */
    fun canonicalize(value: Any?): String {
        val sb = StringBuilder(4096)
        emit(sortDeep(value), sb)
        return sb.toString()
    }

    /** Lowercase hex SHA-256. */
    fun sha256Hex(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        return d.joinToString("") { "%02x".format(it) }
    }

    /** Verify the Ed25519 signature over the prefixed SHA-256 of the body
     *  canonical bytes. `configJson.signature` is detached + excluded from the
     *  signed bytes. */
    fun verifySignature(configJson: JSONObject, publicKeyHex: String = ENDPOINTS_PUBLIC_KEY_HEX): Boolean {
        try {
            val sigB64 = configJson.optString("signature", "")
            if (sigB64.isBlank()) return false
            // Copies via a string round-trip so removing "signature" below never mutates the
            // caller's object, which parse and validate still read.
            val body = JSONObject(configJson.toString())
            body.remove("signature")
            // Any byte difference from the signer's canonical form (key order, escaping, number
            // text) yields a different digest and a failed check, so canonicalize must match the
            // signer's serializer exactly.
            val canonicalBytes = canonicalize(body).toByteArray(Charsets.UTF_8)
            // The signed message is the prefix plus the 64-char lowercase hex digest as text, not
            // the raw 32 digest bytes; changing either side breaks every existing signature.
            val msg = (MESSAGE_PREFIX + sha256Hex(canonicalBytes)).toByteArray(Charsets.UTF_8)
            val sig = Base64.getDecoder().decode(sigB64.trim())
            // Ed25519 signatures are exactly 64 bytes; an invalid Base64 string throws and is
            // caught below as false.
            if (sig.size != 64) return false
            val pubRaw = hexToBytes(publicKeyHex) ?: return false
            // Ed25519 public keys are exactly 32 bytes, i.e. 64 hex characters.
            if (pubRaw.size != 32) return false
            // Ed25519 has NO prehash: the engine consumes the raw message and
            // hashes internally. We must pass the prefixed message bytes, not a
            // pre-hashed digest (Ed25519ph != Ed25519).
            val spec = EdDSANamedCurveTable.getByName("Ed25519")
            val pk: PublicKey =
                EdDSAPublicKey(EdDSAPublicKeySpec(pubRaw, spec))
            val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
            engine.initVerify(pk)
            engine.update(msg)
            return engine.verify(sig)
        } catch (e: Exception) {
            return false
        }
    }

    private fun hexToBytes(hex: String): ByteArray? {
        val s = hex.trim()
        // Odd-length input cannot form whole bytes; non-hex digits throw and also give null.
        if (s.length % 2 != 0) return null
        return try {
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (e: NumberFormatException) {
            null
        }
    }

    // ---- parse / validate ----

    private fun endpoints(arr: JSONArray?): List<Endpoint> {
        if (arr == null) return emptyList()
        val out = ArrayList<Endpoint>(arr.length())
        for (i in 0 until arr.length()) {
            // One malformed entry (not an object or blank host) discards the whole list, so a
            // required section then fails parse rather than keeping the valid entries.
            val o = arr.optJSONObject(i) ?: return emptyList()
            val host = o.optString("host", "")
            if (host.isBlank()) return emptyList()
            // An empty or missing ip is stored as null, giving a key like "host|".
            val ip = o.optString("ip", "").ifBlank { null }
            // Weight defaults to 0, which score treats as non-positive and pushes later in
            // ordering.
            out.add(Endpoint(host, ip, o.optInt("weight", 0)))
        }
        return out
    }

    /** Parse + structurally validate. Returns null if any required section is
     *  missing/empty. Does NOT check the signature — use [validate] for the
     *  trusted path. */
    fun parse(json: JSONObject): Config? {
        try {
            val version = json.optLong("version", -1)
            // Missing or non-numeric version reads as -1 and is rejected, as is 0.
            if (version <= 0) return null
            val apiBases = endpoints(json.optJSONArray("api_bases"))
            if (apiBases.isEmpty()) return null
            val siteOrigins = endpoints(json.optJSONArray("site_origins"))
            if (siteOrigins.isEmpty()) return null
            val healthFeeds = endpoints(json.optJSONArray("health_feeds"))
            if (healthFeeds.isEmpty()) return null
            val updateUrls = endpoints(json.optJSONArray("update_urls"))
            if (updateUrls.isEmpty()) return null
            // bridges and the binary download lists may be empty, but binary_downloads and
            // min_supported objects must be present.
            val binary = json.optJSONObject("binary_downloads") ?: return null
            val minSup = json.optJSONObject("min_supported") ?: return null
            return Config(
                version = version,
                keyId = json.optString("key_id", ""),
                generatedAt = json.optString("generated_at", "").ifBlank { null },
                signature = json.optString("signature", "").ifBlank { null },
                apiBases = apiBases,
                siteOrigins = siteOrigins,
                healthFeeds = healthFeeds,
                updateUrls = updateUrls,
                bridges = endpoints(json.optJSONArray("bridges")),
                apkDownloads = endpoints(binary.optJSONArray("apk")),
                exeDownloads = endpoints(binary.optJSONArray("exe")),
                minSupportedWindows = minSup.optString("windows", ""),
                minSupportedAndroid = minSup.optString("android", ""),
                minSupportedLinux = minSup.optString("linux", ""),
                raw = json,
            )
        } catch (e: Exception) {
            return null
        }
    }

    /** Parse + signature verify + monotonic version pin (version >=
     *  lastAcceptedVersion). Returns null on any failure. */
    fun validate(json: JSONObject, lastAcceptedVersion: Long, publicKeyHex: String = ENDPOINTS_PUBLIC_KEY_HEX): Config? {
        val cfg = parse(json) ?: return null
        // Signature is checked after parsing, so structurally invalid input is rejected without
        // running Ed25519.
        if (!verifySignature(json, publicKeyHex)) return null
        // Equal versions are accepted, so the same config can be re-validated; only strictly older
        // ones are refused.
        if (cfg.version < lastAcceptedVersion) return null
        return cfg
    }

    // ---- fallback-worthiness ----

    /** True only for a local/environmental failure (DNS resolution, local
     *  socket resources), judged by the throwable's class simple name and
     *  message — not for remote errors. */
    fun isLocalFailure(t: Throwable?): Boolean {
        if (t == null) return false
        val cls = t.javaClass.simpleName
        // Matches on simple class names so subclasses with other names and exceptions from
        // unloaded classes are not recognised.
        if (cls == "UnknownHostException" || cls == "NoAddressResolvableException") return true
        val msg = (t.message ?: "").lowercase()
        if (cls == "SocketException" && (
                "unreachable" in msg || "eaddrinuse" in msg || "enobufs" in msg ||
                    "too many open files" in msg || "network is down" in msg)
        ) return true
        // These resolver strings count for any exception class, not only SocketException.
        if ("eai_again" in msg || "no address associated with hostname" in msg ||
            "unable to resolve host" in msg
        ) return true
        // Bind/socket-space errors reported via ErrnoException.
        if (cls == "ErrnoException" && (
                "EADDRINUSE" in (t.toString()) || "ENOBUFS" in (t.toString()) ||
                    "EMFILE" in (t.toString()) || "ENFILE" in (t.toString()) ||
                    "EADDRNOTAVAIL" in (t.toString())
            )
        ) return true
        return false
    }

    // ---- ordering ----

    /** Stable preferred-first ordering.
     *
     *  1. **last-known-good ALWAYS first** — it leads regardless of its
     *     penalty state or its signed-config weight.
     *  2. the remaining endpoints sorted by score (penalised and non-positive
     *     weight last), then weight descending, then stable source order.
     */
    fun ordered(candidates: List<Endpoint>, lastGoodKey: String?, penalised: Set<String>): List<Endpoint> {
        val rated = candidates.mapIndexed { i, ep -> Triple(i, ep, score(ep, penalised)) }
        // Rank 0 = last-known-good; everything else rank 1. Then by score,
        // weight desc, stable index.
        fun rank(ep: Endpoint) = if (lastGoodKey != null && ep.key == lastGoodKey) 0 else 1
        val sorted = rated.sortedWith(
            compareBy<Triple<Int, Endpoint, Int>> { (_, ep, _) -> rank(ep) }
                .thenBy { it.third }
                .thenByDescending { it.second.weight }
                .thenBy { it.first },
        )
        return sorted.map { it.second }
    }

    private fun score(e: Endpoint, penalised: Set<String>): Int =
        (if (e.key in penalised) 2 else 0) + (if (e.weight <= 0) 1 else 0)
}
