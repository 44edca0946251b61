package com.talrario.android.data.api

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class EndpointsCoreTest {
    private val keys = KeyPairGenerator().generateKeyPair()
    private val publicHex = (keys.public as EdDSAPublicKey).abyte.joinToString("") { "%02x".format(it) }

    private fun endpoints(vararg hosts: String) =
        JSONArray(hosts.map { JSONObject().put("host", it).put("ip", "127.0.0.1").put("weight", 1) })

    private fun config(version: Long) = JSONObject()
        .put("version", version)
        .put("key_id", "test")
        .put("api_bases", endpoints("api.test"))
        .put("site_origins", endpoints("site.test"))
        .put("health_feeds", endpoints("health.test"))
        .put("update_urls", endpoints("update.test"))
        .put("binary_downloads", JSONObject().put("apk", endpoints("apk.test")))
        .put("min_supported", JSONObject().put("android", "1.0.0"))

    private fun signed(body: JSONObject): JSONObject {
        val digest = EndpointsCore.sha256Hex(EndpointsCore.canonicalize(body).toByteArray())
        val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        engine.initSign(keys.private as EdDSAPrivateKey)
        engine.update((EndpointsCore.MESSAGE_PREFIX + digest).toByteArray())
        return JSONObject(body.toString()).put("signature", Base64.getEncoder().encodeToString(engine.sign()))
    }

    @Test
    fun signedConfigIsAcceptedAndParsed() {
        val cfg = EndpointsCore.validate(signed(config(5)), lastAcceptedVersion = 5, publicKeyHex = publicHex)
        assertNotNull(cfg)
        assertEquals("api.test", cfg!!.apiBases.single().host)
        assertEquals("1.0.0", cfg.minSupportedAndroid)
    }

    @Test
    fun changedByteOrWrongKeyOrOlderVersionIsRefused() {
        val good = signed(config(5))
        val tampered = JSONObject(good.toString()).put("version", 6)
        assertNull(EndpointsCore.validate(tampered, 0, publicHex))
        assertNull(EndpointsCore.validate(good, 0))
        assertNull(EndpointsCore.validate(good, lastAcceptedVersion = 6, publicKeyHex = publicHex))
    }

    @Test
    fun malformedEntryEmptiesRequiredListAndFailsParse() {
        val body = config(5).put("api_bases", JSONArray().put(JSONObject().put("host", " ")))
        assertNull(EndpointsCore.parse(body))
    }
}
