/*
 * Pushes traffic figures to the server in the background: schedule registers one periodic
 * WorkManager job that runs only while a network is connected, and each run asks the injected
 * TrafficMonitor to sync.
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
import com.talrario.android.service.TrafficMonitor
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

@HiltWorker
class TrafficReportWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val trafficMonitor: TrafficMonitor
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        trafficMonitor.syncToServer()
        // Success follows whenever syncToServer returns without throwing, and this worker never
        // asks for a retry, so the next sync waits for the next 15-minute period.
        return Result.success()
    }

    companion object {
        fun schedule(workManager: WorkManager) {
            val request = PeriodicWorkRequestBuilder<TrafficReportWorker>(
                repeatInterval = 15,
                repeatIntervalTimeUnit = TimeUnit.MINUTES
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            ).build()

            // KEEP turns repeated schedule calls into no-ops once a job named traffic_report
            // exists.
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        const val WORK_NAME = "traffic_report"
    }
}
