package com.talrario.android.data.api

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the last CDN/fronting config the API sent (GET /api/v1/config/cdn), in preferences.
 */
class FrontingConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("fronting_config", Context.MODE_PRIVATE)

    /**
     * Stores the payload (the `data` of the API envelope, or the object itself). False when the
     * reply is a failure or carries no config.
     */
    fun updateFromJson(json: JSONObject): Boolean {
        if (!json.optBoolean("success", true)) return false
        val config = if (json.has("success")) json.optJSONObject("data") else json
        if (config == null || config.length() == 0) return false
        prefs.edit()
            .putString(KEY_CONFIG, config.toString())
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
        return true
    }

    private companion object {
        const val KEY_CONFIG = "config"
        const val KEY_UPDATED_AT = "updated_at"
    }
}
