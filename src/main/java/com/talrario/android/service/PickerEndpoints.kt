/*
 * Persists one server code and its endpoint list as a single JSON string in SharedPreferences
 * under one key. save goes through encode, or removes the key when the code is blank or "auto" or
 * the list is empty. readFor goes through decode, then compares the stored code with the one asked
 * for. Only one selection is held at a time, so saving a new code replaces the previous one.
 */
package com.talrario.android.service

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes the user's explicit server endpoint selection.
 *
 * The endpoints are stored together with the selected server code and are
 * only returned for that code; at most MAX_ENDPOINTS rows are kept.
 */
object PickerEndpoints {
    const val PREFS_NAME = "app_settings"
    const val KEY = "selected_server_endpoints"
    private const val MAX_ENDPOINTS = 16

    data class Endpoint(
        val host: String,
        val port: Int,
        val protocol: String,
    )

    fun encode(code: String, endpoints: List<Endpoint>): String {
        val arr = JSONArray()
        /**
         * Rows past the limit are dropped in list order, so 20 endpoints store only the first 16.
         */
        endpoints.take(MAX_ENDPOINTS).forEach { endpoint ->
            arr.put(
                JSONObject().apply {
                    put("host", endpoint.host)
                    put("port", endpoint.port)
                    put("protocol", endpoint.protocol)
                }
            )
        }
        return JSONObject().apply {
            put("code", code)
            put("endpoints", arr)
        }.toString()
    }

    fun decode(json: String?): Pair<String, List<Endpoint>>? {
        if (json.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(json)
            val code = obj.optString("code", "")
            // A missing or "auto" code yields null, matching save, which never writes those.
            if (code.isEmpty() || code == "auto") return null
            val arr = obj.optJSONArray("endpoints") ?: return null
            val out = mutableListOf<Endpoint>()
            // Reading is capped as well, so stored JSON with more rows is cut at 16.
            for (i in 0 until arr.length().coerceAtMost(MAX_ENDPOINTS)) {
                val item = arr.optJSONObject(i) ?: continue
                val host = item.optString("host", "").trim()
                val port = item.optInt("port", 0)
                val protocol = item.optString("protocol", "").trim()
                // Invalid rows (blank host or protocol, port 0 or below) are skipped one by one;
                // if every row is skipped the result is null.
                if (host.isNotEmpty() && port > 0 && protocol.isNotEmpty()) {
                    out += Endpoint(host, port, protocol)
                }
            }
            if (out.isEmpty()) null else code to out
        } catch (_: Exception) {
            null
        }
    }

    fun save(prefs: SharedPreferences, code: String, endpoints: List<Endpoint>) {
        val ed = prefs.edit()
        if (code.isBlank() || code == "auto" || endpoints.isEmpty()) {
            ed.remove(KEY)
        } else {
            ed.putString(KEY, encode(code, endpoints))
        }
        ed.apply()
    }

    fun readFor(prefs: SharedPreferences, code: String): List<Endpoint> {
        if (code.isBlank() || code == "auto") return emptyList()
        val decoded = decode(prefs.getString(KEY, null)) ?: return emptyList()
        // A stored selection for another code gives an empty list, e.g. data saved for "de" read
        // with "nl".
        return if (decoded.first == code) decoded.second else emptyList()
    }
}
