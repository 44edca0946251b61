/*
 * Keeps a cached license activated in the background: schedule registers one periodic WorkManager
 * job that runs while a network is connected, and each run sends the cached activation code back
 * through the repository, which Hilt supplies.
 */
package com.talrario.android.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.talrario.android.data.repository.LicenseRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

@HiltWorker
class LicenseCheckWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val repo: LicenseRepository
) : CoroutineWorker(context, params) {

    // Re-activates the cached license; nothing to do without one, retry when activation fails.
    override suspend fun doWork(): Result {
        // Returning success here keeps WorkManager from backing off and retrying on a device that
        // has no license to renew.
        val cached = repo.getCachedLicense() ?: return Result.success()
        val resp = repo.activateLicense(cached.activationCode)
        return when {
            resp.isSuccess -> Result.success()
            else -> Result.retry()
        }
    }

    companion object {
        fun schedule(workManager: WorkManager) {
            // Fifteen minutes is WorkManager's minimum periodic interval, and the CONNECTED
            // constraint holds each run until a network is available.
            val req = PeriodicWorkRequestBuilder<LicenseCheckWorker>(
                repeatInterval = 15,
                repeatIntervalTimeUnit = TimeUnit.MINUTES
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            ).build()
            // KEEP leaves an already enqueued job untouched, so repeated schedule calls neither
            // duplicate it nor reset its timing.
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req
            )
        }
        const val WORK_NAME = "license_check"
    }
}
