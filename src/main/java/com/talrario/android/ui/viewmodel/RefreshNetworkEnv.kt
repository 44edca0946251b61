package com.talrario.android.ui.viewmodel

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Makes at most three fetch attempts. The first usable response is applied and ends the call; if
 * none is usable, the fallback environment is applied.
 */
internal suspend fun MainViewModel.refreshNetworkEnv(settleDelayMs: Long = 0L) {
    if (settleDelayMs > 0L) delay(settleDelayMs)
    val attempts = 3
    repeat(attempts) { attempt ->
        try {
            val json = withContext(Dispatchers.IO) { fetchNetworkEnvResult() }
            val data = JSONObject(json)
            // A response counts as usable on status "success" or on having any countryCode, so a
            // non-success response that still carries a country is applied.
            if (data.optString("status") == "success" || data.has("countryCode")) {
                parseAndApplyNetworkEnv(data)
                return
            }
        } catch (e: Exception) {
            Log.w("MainViewModel", "Network env detection attempt ${attempt + 1}/$attempts failed: ${e.message}")
            // Back off only after a failed request, not after an unusable response
            if (attempt < attempts - 1) delay(600L * (attempt + 1))
        }
    }
    applyFallbackNetworkEnv()
}
