package com.talrario.android.data.api

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * GET against the API origins of [EndpointRegistry], best first, until one answers; each outcome
 * is noted back to the registry. Blocking: call it off the main thread.
 */
class ResilientApiClient(context: Context) {

    data class Response(val isSuccess: Boolean, val code: Int, val body: String) {
        fun json(): JSONObject = JSONObject(body)
    }

    private val client = OkHttpClient.Builder()
        .dns(RegistryDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** [path] is absolute, e.g. `/api/v1/servers`. Answers the last failure when no origin succeeds. */
    fun get(path: String, headers: Map<String, String> = emptyMap()): Response {
        val registry = EndpointRegistry.get()
        var last = Response(false, 0, "")
        for (origin in registry.orderedOrigins("api")) {
            val host = origin.removePrefix("https://")
            val t0 = System.currentTimeMillis()
            try {
                val builder = Request.Builder().url(BackendOverride.url(origin + path))
                for ((k, v) in headers) builder.header(k, v)
                client.newCall(builder.build()).execute().use { resp ->
                    val response = Response(resp.isSuccessful, resp.code, resp.body?.string().orEmpty())
                    registry.noteHostOutcome("api", host, resp.isSuccessful, resp.code, ms = System.currentTimeMillis() - t0)
                    // Only a server error moves on to the next origin; any other answer is the API's.
                    if (resp.code < 500) return response
                    last = response
                }
            } catch (e: Exception) {
                Log.w(TAG, "$host$path failed: ${e.message}")
                registry.noteHostOutcome("api", host, false, error = e, ms = System.currentTimeMillis() - t0)
            }
        }
        return last
    }

    private companion object {
        const val TAG = "ResilientApiClient"
    }
}
