package com.talrario.android.data.api

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Periodic worker that:
 * 1. Refreshes the endpoints via EndpointRegistry.
 * 2. Fetches the latest CDN/fronting config from the API.
 */
class FrontingConfigRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // 1) Endpoint registry refresh; a failure here doesn't stop the CDN fetch
        try {
            // Catches Throwable, not just Exception, so even an Error here still lets the CDN
            // fetch below run.
            EndpointRegistry.install(applicationContext).refreshNow()
        } catch (e: Throwable) {
            Log.w(TAG, "endpoints refresh failed: ${e.message}")
        }

        // 2) CDN/fronting config
        return try {
            val client = ResilientApiClient(applicationContext)
            val response = client.get("/api/v1/config/cdn")

            if (response.isSuccess) {
                // A non-JSON body throws here. The catch below turns that into a retry.
                val json = JSONObject(response.body)
                val store = FrontingConfigStore(applicationContext)
                // A false result means the JSON parsed but the store rejected it. That is retried
                // rather than reported as success.
                val updated = store.updateFromJson(json)
                if (updated) {
                    Log.i(TAG, "Fronting config refreshed successfully")
                    Result.success()
                } else {
                    Log.w(TAG, "Failed to parse config response")
                    Result.retry()
                }
            } else {
                Log.w(TAG, "Config endpoint returned ${response.code}")
                // Any non-success code, including client errors, returns retry, so WorkManager
                // retries this run with backoff.
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Config refresh failed: ${e.message}")
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FrontingConfigRefresh"
        private const val WORK_NAME = "fronting_config_refresh"

        /**
         * Schedule periodic refresh every 6 hours.
         */
        fun schedule(context: Context) {
            // Runs every 6 hours. The 30-minute flex lets WorkManager start a run anywhere in the
            // final 30 minutes of each period.
            val request = PeriodicWorkRequestBuilder<FrontingConfigRefreshWorker>(
                6, TimeUnit.HOURS,
                30, TimeUnit.MINUTES, // flex interval
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // KEEP leaves an already-enqueued request in place, so calling schedule on every start
            // does not reset the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "Periodic config refresh scheduled (every 6h)")
        }
    }
}
